package org.dortanix.fileserver

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

// Pont Android -> core fsx (nodejs-project/http-server/lib/fsx-core.js).
object Fsx {

    private fun script(context: Context): File =
        File(context.filesDir, "nodejs-project/http-server/lib/fsx-core.js")

    /**
     * Lance une ligne de commande fsx avec le node embarqué (liblaunch-node.so).
     * onLine est appelé pour chaque ligne de sortie (stdout et stderr).
     * Retourne le code de sortie.
     */
    fun run(
        context: Context,
        cmd: String,
        rep: String,
        onLine: (String) -> Unit = {}
    ): Int {
        val script = script(context)
        if (!script.exists()) {
            // Assets pas encore copiés
            if (context is MainActivity) {
                context.copyAssetFolder(context.assets, "nodejs-project",
                    File(context.filesDir, "nodejs-project").absolutePath)
            }
        }
        // Checked again after the copy attempt. -1 is returned without starting node.
        if (!script.exists()) {
            onLine("fsx-core.js not found: start the server once, then stop it")
            return -1
        }

        val node = context.applicationInfo.nativeLibraryDir + "/liblaunch-node.so"
        // stderr is merged into stdout so a single reader drains both pipes.
        val pb = ProcessBuilder(node, script.absolutePath, cmd, rep)
            .redirectErrorStream(true)
        // Aucun fichier de configuration OpenSSL n'est chargé.
        pb.environment()["OPENSSL_CONF"] = "/dev/null"
        val p = pb.start()

        // Output is read to the end before waitFor. Waiting first could block node once a pipe
        // buffer fills.
        p.inputStream.bufferedReader().forEachLine { line ->
            Log.d("FSX", line)
            onLine(line)
        }
        val code = p.waitFor()
        Log.d("FSX", "fsx $cmd terminé, code $code")
        return code
    }

    data class Status(val clear: Int, val encoded: Int, val partial: Int, val total: Int) {
        val label: String
            get() = when {
                // Checked first so an empty folder is not reported as "Not encoded (0 files)".
                total == 0 -> "Empty"
                clear == total -> "Not encoded ($total files)"
                encoded == total -> "Encoded ($total files)"
                else -> "Mixed: $clear not encoded, $encoded encoded" +
                        if (partial > 0) ", $partial interrupted" else ""
            }
        /**
         * total > 0 keeps an empty folder from counting as encoded.
         */
        val isEncoded: Boolean get() = total > 0 && encoded == total
    }

    /** Statut d'un répertoire (fichiers encodés/en clair). Null si aucune ligne STATUS. */
    fun status(context: Context, rep: String): Status? {
        var json: String? = null
        // If several STATUS lines appear, the last one wins.
        run(context, "status", rep) { line ->
            if (line.startsWith("STATUS ")) json = line.removePrefix("STATUS ")
        }
        val j = json ?: return null
        // Malformed JSON or a missing key throws JSONException instead of returning null.
        val o = JSONObject(j)
        return Status(
            clear = o.getInt("clear"),
            encoded = o.getInt("encoded"),
            partial = o.getInt("partial"),
            total = o.getInt("total")
        )
    }
}
