/*
 * Runs the fsx status scan on the IO dispatcher and publishes its result, showing "Analysing..."
 * while the scan runs.
 */
package org.dortanix.fileserver

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recalcule le statut du chemin (fsxStatus).
suspend fun refreshStatus(
    rep: String,
    fsxMsg: MutableState<String>,
    context: Context,
    fsxStatus: MutableState<Fsx.Status?>
) {
    if (rep.isEmpty()) return
    fsxMsg.value = "Analysing..."
    val status = withContext(Dispatchers.IO) { Fsx.status(context, rep) }
    // A null result, when no STATUS line was printed or the script is missing, clears the shown
    // status.
    fsxStatus.value = status
    fsxMsg.value = ""
}
