/*
 * Shows a debug dialog with the shared directory path and buttons to hide or show that directory,
 * toggle a log view and close. Hiding means renaming the directory to a dot-prefixed sibling, and
 * showing strips that dot. A button press launches a coroutine that goes through toggleHidden,
 * then hideSharedDir or unhideSharedDir, then renameSharedDir. renameSharedDir refuses while
 * StaticVars.isRunning is true and stores the new path with DataStoreManager.setSharedRep only
 * after a successful rename.
 */
package org.dortanix.fileserver

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlinx.coroutines.launch
import org.dortanix.fileserver.repository.DataStoreManager
import org.dortanix.fileserver.ui.theme.Noir

@Composable
fun debugMod(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val rep = getRep()
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                Text(rep)
                // A shared directory is hidden when its name starts with a dot
                val isHidden = File(rep).name.startsWith(".")
                // The label follows the current name, so "/sdcard/.share" has the name ".share"
                // and gets "Afficher le dossier".
                DebugBouton(if (isHidden) "Afficher le dossier" else "Masquer le dossier") {
                    // The rename path is suspending, so it runs in the scope remembered by this
                    // composition rather than in the click handler.
                    scope.launch { toggleHidden(isHidden, context, rep) }
                }
                LogBouton()
                DebugBouton("Fermer", onClick = onDismiss)
            }
        }
    }
}

@Composable
fun LogBouton() {

  // rememberSaveable keeps the log toggle across configuration changes.
  var show by rememberSaveable { mutableStateOf(false) }
  val s = if(show) "Hide Log" else "Show Log"

  DebugBouton(s, onClick={ show = !show })

    if (show)
      Text(FSLog.StrLog)
}

// Hide or Unhide the shared folder, the message in a Toast
suspend fun toggleHidden(isHidden: Boolean, context: Context, rep: String) {
    // Each branch re-checks the name itself, so a stale isHidden returns a "Déjà" message instead
    // of renaming twice.
    val msg = if (isHidden) unhideSharedDir(context, rep) else hideSharedDir(context, rep)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

suspend fun hideSharedDir(context: Context, rep: String): String {
    val current = File(rep)
    if (current.name.startsWith(".")) return "Déjà masqué : ${current.name}"
    // The target stays in the same parent, so "/sdcard/share" becomes "/sdcard/.share".
    val target = File(current.parentFile, ".${current.name}")
    val err = renameSharedDir(context, current, target)
    return err ?: run { ensureNoMedia(target); "Masqué : ${target.absolutePath}" }
}

suspend fun unhideSharedDir(context: Context, rep: String): String {
    val current = File(rep)
    if (!current.name.startsWith(".")) return "Déjà visible : ${current.name}"
    // removePrefix strips only one dot, so "..share" becomes ".share" and is still hidden.
    val target = File(current.parentFile, current.name.removePrefix("."))
    val err = renameSharedDir(context, current, target)
    return err ?: "Visible : ${target.absolutePath}"
}

/**
 * Returns null on success or a French error message, and stops at the first failing check.
 */
private suspend fun renameSharedDir(
    context: Context,
    current: File,
    target: File,
): String? {
    if (StaticVars.isRunning) return "Arrêtez d'abord le serveur"
    if (!current.exists()) return "Dossier introuvable : ${current.absolutePath}"
    // An existing target blocks the rename, so nothing is overwritten.
    if (target.exists()) return "${target.name} existe déjà"
    if (!current.renameTo(target)) {
        Log.e("Dorian", "renameTo échoué : $current -> $target")
        return "Échec du renommage (droits d'écriture ?)"
    }
    Log.d("Dorian", "Renommé : $current -> $target")
    // The new path is saved only after renameTo succeeds, so a failed rename leaves the stored
    // path unchanged.
    DataStoreManager.setSharedRep(context, target.absolutePath)
    return null
}

@Composable
fun DebugBouton(
  text: String,
  modifier: Modifier = Modifier,
  onClick: () -> Unit
) {
  // Every button in the dialog shares this white style with a thin border.
  Button(
    onClick = onClick,
    modifier = modifier.padding(0.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = Color.White, contentColor = Color.Black
    ),
    border = BorderStroke(1.dp, Noir),
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
  ) {
    Text(
      text
    )
  }
}
