/*
 * Builds a debug panel inside a caller's ColumnScope for the shared directory rep. A close button
 * and a title sit above a scrolling list. The list shows the directory's hidden and .nomedia state
 * with a toggle, battery restriction, a contents status with an encode or decode action, root
 * flags, network addresses and shell output. The contents row keeps its state in remembered
 * MutableState holders, which are handed to refreshStatus and runCommand so their coroutines can
 * write results back and trigger recomposition. All background work runs on the caller-supplied
 * scope.
 */
package org.dortanix.fileserver

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The close icon calls onDismiss. The hide toggle and the encode or decode action both run as
 * coroutines on scope, so scope must stay active while the panel is shown.
 */
@Composable
internal fun ColumnScope.DebugModContent(
    onDismiss: () -> Unit,
    rep: String,
    context: Context,
    scope: CoroutineScope,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .padding(5.dp)
            .fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = null) }
        }
        Text(
            "Debug info",
            Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            LogBouton()
            Text("Shared dir : $rep")

            // These values are read from disk during composition, and nothing here observes the
            // file system. The row changes only when this panel recomposes for another reason. For
            // example, a rep ending in "/.share" gives the name ".share", so isHidden is true.
            val dirName = File(rep).name
            val isHidden = dirName.startsWith(".")
            val nomediaExists = File(rep, ".nomedia").exists()
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(if (nomediaExists) "Is .nomedia - " else "No .nomedia - ")
                Text(
                    if (isHidden) "Is hidden" else "Is visible",
                    Modifier.weight(1f),
                )
                // The isHidden value captured at this composition is passed to toggleHidden. It
                // decides which way the toggle goes.
                DebugBouton(
                    if (isHidden) "Unhide" else "Hide",
                    onClick = {
                        scope.launch { toggleHidden(isHidden, context, rep) }
                    },
                )
            }

            Text(
                "Battery: " + if (isBatteryUnrestricted(context)) "Unrestricted" else "Optimized",
            )

            // These three states are kept as holder objects, not only as delegates, so the same
            // holders can be passed to refreshStatus and runCommand for them to update.
            val fsxStatusState = remember { mutableStateOf<Fsx.Status?>(null) }
            val fsxMsgState = remember { mutableStateOf("") }
            val fsxBusyState = remember { mutableStateOf(false) }
            var fsxStatus by fsxStatusState
            var fsxMsg by fsxMsgState
            var fsxBusy by fsxBusyState
            var fsxConfirm by remember { mutableStateOf(false) }
            // Keyed on rep, the effect reruns when rep changes, and the earlier run is cancelled.
            LaunchedEffect(rep) { refreshStatus(rep, fsxMsgState, context, fsxStatusState) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Contents: " + (fsxStatus?.label ?: "..."),
                    modifier = Modifier.weight(1f),
                )
                // A local copy is needed because a delegated var cannot be smart-cast after the
                // null check.
                val s = fsxStatus
                // The button is hidden while the status is unknown, while there are no items
                // (total of zero) or while a run is in progress.
                if (s != null && s.total > 0 && !fsxBusy) {
                    // An encoded directory offers "decode", shown as "Decode", and a plain one
                    // offers "encode". The same word is passed to runCommand.
                    val action = if (s.isEncoded) "decode" else "encode"
                    DebugBouton(
                        if (fsxConfirm) "Confirm" else action.replaceFirstChar { it.uppercase() },
                        onClick = {
                            // First click arms the action, second click runs it
                            when {
                                // This check comes before arming. While the server runs, a click
                                // only sets the message and leaves fsxConfirm unchanged.
                                StaticVars.isRunning ->
                                    fsxMsg = "Stop the server first"
                                !fsxConfirm ->
                                    fsxConfirm = true
                                else -> {
                                    fsxConfirm = false
                                    // Busy is set before launching so the button disappears at
                                    // once and a second tap cannot start another run.
                                    // runCommand clears the busy state when it is done.
                                    fsxBusy = true
                                    scope.launch { runCommand(context, action, rep, fsxMsgState, fsxStatusState, fsxBusyState) }
                                }
                            }
                        },
                    )
                }
            }
            // An empty message takes no space in the list.
            if (fsxMsg.isNotEmpty()) Text(fsxMsg, fontSize = 12.sp)

            Text(execInput())
            // Each root flag is shown only when true, so a visible line always reads true.
            if (StaticVars.isRooted) {
                Text("IsDeviceRooted =" + StaticVars.isRooted)
            }
            if (StaticVars.isRootAcquired) {
                Text("IsRootAquired =" + StaticVars.isRootAcquired)
            }
            val nativ = context.applicationInfo.nativeLibraryDir
            Text("Nativlib=$nativ")
            // These network lines read LocalContext.current rather than the context parameter. The
            // hotspot and Wi-Fi checks are each called twice, once for the label and once for the
            // condition.
            Text("HotSpot enabled :   " + LocalContext.current.isHotspotEnabled())
            if (LocalContext.current.isHotspotEnabled())
                Text("Hotspot  IP :   " + getHotspotIpAddress())
            Text("Wifi enabled :   " + LocalContext.current.isWifi())
            if (LocalContext.current.isWifi())
                Text("Wlan IP :   " + LocalContext.current.getWifiIpAddress())
            // shellExec is called directly in composition, so both commands run again on every
            // recomposition of this column.
            Text("\nuname -a :\n" + "uname -a".shellExec())
            Text("\nps -ef :\n" + "ps -ef".shellExec())

        }

    }
}
