/*
 * Starts the kiwix-serve executable, shipped among the native libraries, on a background thread so
 * that it serves the files of the .zim folder inside the given directory. The checks for the
 * executable, the folder and the folder's contents each set enabled. Only when all of them pass is
 * command built and the process launched. Its exit code and both output streams are then logged.
 */
package org.dortanix.fileserver

import java.io.File

fun StartKiwixServer(rep: String){

// Stays a lone empty string unless the .zim directory lists files; it only runs when enabled is
// true, and every branch that leaves it unset clears enabled.
var command = arrayOf("")
val context = StaticVars.appContext
val libPath=context.applicationInfo.nativeLibraryDir
var fileName = "liblaunch-kiwix.so"
// Android extracts only lib*.so files into nativeLibraryDir, so the kiwix executable is looked up
// under that name.
val kiwixPath = libPath + "/" + fileName

var enabled : Boolean
FSLog.log("kiwixPath ="+kiwixPath )
val kiwixServe = File(kiwixPath)
if (kiwixServe.exists()){
enabled = true

    val zimPath = rep+"/.zim/"
    FSLog.log("Zim path="+zimPath)
    val fzimPath = File(zimPath)
    if (fzimPath.exists()){
       // listFiles() returns null when the path is not a readable directory.
       if (File(zimPath).listFiles() == null) {
           FSLog.log("Pas de fichiers zim dans .zim")
           enabled = false
       }
       else{
       val fileList = File(zimPath).listFiles()!!
         if (fileList.isEmpty()) {
         enabled = false
         }
       else{

        // Only the .zim files of the directory are handed to kiwix-serve
        val zimFiles = fileList.filter { it.name.endsWith(".zim") }.map { zimPath + it.name }
        zimFiles.forEach { FSLog.log("item = "+it) }

        // With rep "/r" and a.zim present, this gives [kiwixPath, "-mb", "/r/.zim/a.zim", "-p",
        // "8081", "-z"]. If no file ends in .zim, it still runs with no ZIM arguments.
        command = arrayOf(kiwixPath,"-mb") +
                  zimFiles +
                  arrayOf("-p","8081","-z")

             }
    }
}else {
     FSLog.log("Pas de répertoire Kiwix")
     enabled = false
}

} else {
     FSLog.log("Pas d'exécutable Kiwix")
     enabled = false
}
// Runs on its own thread because waitFor() blocks until the server exits.
if(enabled) Thread {
        FSLog.log("Lancement de Kiwix")
try {
      // exec with an array passes each element as a separate argument, so a ZIM path that contains
      // spaces is not split.
      val process = Runtime.getRuntime().exec(command)
            // Both pipes are read while the server runs, so a full pipe cannot block it; waitFor
            // returns once it has ended.
            val (output, erreur) = process.readOutputs()
  val exitCode = process.waitFor()
            FSLog.log("Kiwix Exit Code : " +exitCode);
            FSLog.log("Kiwix Output: " +output);
            FSLog.log("Kiwix Erreur: " +erreur);
            FSLog.log("Lancement de Kiwix")
        } catch (e: Exception) {
            // Failures such as an exec error are only logged, because StartKiwixServer has already
            // returned and is never told.
            e.printStackTrace()
FSLog.log("Erreur au lancement de Kiwix : " + e)
        }

    }
            .start()

}
