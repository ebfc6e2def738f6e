package org.dortanix.fileserver

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lance une opération du script sur le chemin saisi, diffuse chaque ligne dans fsxMsg,
// puis recalcule le statut. Exécutée en arrière-plan (IO).
suspend fun runCommand(
    context: Context,
    cmd: String,
    rep: String,
    fsxMsg: MutableState<String>,
    fsxStatus: MutableState<Fsx.Status?>,
    fsxBusy: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        // onLine runs on the IO thread, so each output line overwrites fsxMsg as it arrives.
        Fsx.run(context, cmd, rep) { line -> fsxMsg.value = line }
        fsxStatus.value = Fsx.status(context, rep)
    }
    // Cleared only after both the command and the status refresh have returned.
    fsxBusy.value = false
}
