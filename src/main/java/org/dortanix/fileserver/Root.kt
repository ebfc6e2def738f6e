/*
 * Looks for a su binary in the usual locations, and starts su so that the user is asked to grant
 * root.
 */
package org.dortanix.fileserver

import java.io.File

// Where su lives on a rooted Android device; a desktop PATH is never searched.
private val SU_PATHS = listOf(
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
    "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
)

fun isDeviceRooted(): Boolean = SU_PATHS.any { File(it).exists() }

// Asks su for a root shell, which makes the superuser manager prompt the user.
fun requestRoot() {
    try {
        val p = ProcessBuilder("su").redirectErrorStream(true).start()
        // Closing the writer after "exit" ends su's input, so the shell quits once root is granted
        // or refused. Reading the output to the end and waitFor then wait for that. Any failure,
        // such as there being no su to start, is ignored.
        p.outputStream.bufferedWriter().use { it.write("exit\n") }
        p.inputStream.bufferedReader().readText()
        p.waitFor()
    } catch (_: Exception) {
    }
}
