package org.dortanix.fileserver

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import org.dortanix.fileserver.ui.theme.BoutonVertRouge

const val ACKNOWLEDGEMENTS = "Acknowledgements\n\nMany thanks to northwind-quartz, maintainer of the Termux project, for his support and his valuable advice on running Termux binaries inside an Android application.\n\nThanks also to the Termux, Node.js, Kiwix and openZIM communities, whose open source work makes FileServer possible."

/*
User permissions (external file access + disable battery optimisation).
*/
@Composable
fun GrandAccess(langues: MutableState<String>) {
	// Plain remember means a pending request is not kept across a configuration change, while
	// rememberSaveable keeps the help panel open after rotation.
	val askDroits = remember { mutableStateOf(false) }
	val aide = rememberSaveable { mutableStateOf(false) }
	var hlptxt = getDictionaries().getLocalizedString("DICO_grant_done_hlp", langues.value)

	// Below API 30 there is no all-files access to grant, so the prompt stays hidden.
	val droitsOk =  if (Build.VERSION.SDK_INT < 30) true else
				Environment.isExternalStorageManager()

	if (! droitsOk) {
		Spacer(modifier = Modifier.height(12.dp))
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
			) {
			// CTA principal (green & red)
			val todo = getDictionaries().getLocalizedString("DICO_grant_todo",langues.value)
			// The 9:1 weights give the main button most of the row and leave a narrow help button.
			BoutonVertRouge(
				modifier = Modifier.weight(9f),
				texte = todo,
				onClick = { askDroits.value = true }
			)

			hlptxt = getDictionaries().getLocalizedString("DICO_grant_done",langues.value)

			// Discreet help button
			Spacer(modifier = Modifier.width(4.dp))
			OutlinedButton(
				onClick = { aide.value = !aide.value },
				modifier = Modifier.weight(1f),
				contentPadding = PaddingValues(0.dp)
			) {
				Text(if (aide.value) "X" else "?")
			}

		}

		// Explanation, shown on demand (before or after granting permission).
		if (aide.value) {
			Text(
				text = hlptxt,
			)
		}

		// Request permissions when requested (simple, not periodic).
		if (askDroits.value) {
			// Cleared before the call so that one click starts the requests once; without it every
			// recomposition would launch the permission screens again.
			askDroits.value = false
			droitsFS(LocalContext.current)
		}
	}
}

/*
Request full read/write access to "shared storage"
and prompt the user to disable battery optimisation.
*/
fun droitsFS(context: Context) {
	val REQUEST_CODE_READ_PERMISSION = 1001
	// The context must be an Activity, or this cast throws ClassCastException.
	val activity = context as Activity

	if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
	!= PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.requestPermissions(
			activity,
			arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
			REQUEST_CODE_READ_PERMISSION
		)
	}

	// The all-files access screen exists from Android 11 (R); the package URI opens this app's own
	// toggle.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		if (!Environment.isExternalStorageManager()) {
			val uri = Uri.fromParts("package", (context as Activity).packageName, null)
			Log.d("Lucien", "Request ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
			val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
			intent.data = uri
			(context as Activity).startActivity(intent)
		}
	}

	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
	!= PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.requestPermissions(
			activity,
			arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
			REQUEST_CODE_READ_PERMISSION
		)
	}

	// The "disable battery optimisation" prompt.
	requestBatteryUnrestricted(context)

}

// Is the app already exempt from battery optimisations?
fun isBatteryUnrestricted(context: Context): Boolean {
	val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
	return pm.isIgnoringBatteryOptimizations(context.packageName)
}

// Show the dialog asking to disable battery optimisations if needed.
fun requestBatteryUnrestricted(context: Context) {

	// Already exempt means no settings screen is opened.
	if (isBatteryUnrestricted(context))
		return

	Log.d("Lucien", "Demande d'exemption des économies d'énergie")
	try {
		context.startActivity(Intent(
			Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
			Uri.parse("package:" + context.packageName)
			))
	} catch (_: ActivityNotFoundException) {
		// Used when no activity handles the per-app request; it opens the general battery
		// optimisation list instead.
		context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
	}
}

@Composable
fun TextDialog(
	texte: String,
	onDismiss: () -> Unit
) {
	Dialog(onDismissRequest = onDismiss) {
		Card(
			modifier = Modifier
				.fillMaxWidth()
				.padding(5.dp),
			shape = RoundedCornerShape(10.dp)
		) {
			TextDialogContent(texte, onDismiss)
		}
	}
}

@Composable
fun LicencesDialog(onDismiss: () -> Unit) {
	val context = LocalContext.current
	// The asset is read once while this dialog stays composed; a missing or unreadable file shows
	// a placeholder instead of crashing.
	val texte = remember {
		try {
			// use closes the reader even when readText throws.
			context.assets.open("licences.txt").bufferedReader().use { reader ->
				reader.readText()
			}
		} catch (e: Exception) {
			"licences.txt not found"
		}
	}
	TextDialog(texte, onDismiss)
}
