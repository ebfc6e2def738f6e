/*
 * Keeps log lines in one shared string and also sends each to Logcat; FSlog reads the string and
 * clearFSlog empties it.
 */
package org.dortanix.fileserver

import android.util.Log

// Enregistre les logs dans une variable
object FSLog
{
    var StrLog = ""
    fun addFSlog(log: String)
    {
        Log.d("Dorian", "FSlog : ajout du log : " + log)
        // Putting the newline before each entry makes any non-empty log begin with a blank line.
        StrLog += "\n" + log
        Log.d("Dorian", "FSlog : STRLOG =  : " + StrLog)
    }
    val FSlog : String get() { return StrLog }
    fun clearFSlog() { StrLog = "" }

    fun log(l: String)
    {
        Log.d("Dorian", l)
        addFSlog(l)
    }
}
