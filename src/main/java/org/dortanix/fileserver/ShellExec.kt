/*
 * Runs a shell command typed into a Compose field and returns its output as text. The composable
 * keeps the command and the last result in saveable state. It passes the command to shellExec on a
 * worker thread and posts the result back to the main thread. shellExec starts the process, drains
 * both output streams through readOutputs before waiting for exit, and then builds text from the
 * exit code, stderr and stdout, in that order.
 */
package org.dortanix.fileserver

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// composable to run a shell command
@Composable
fun execInput() : String {
    // Both values survive configuration changes, and res is what the composable returns, so the
    // caller sees the latest output on each recomposition.
    var command by rememberSaveable { mutableStateOf("")}
    var res by rememberSaveable { mutableStateOf("")}

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = command,
            onValueChange = { command = it},
            modifier = Modifier.weight(9f),
            label = { Text("Command") },
        )
        Button(
            modifier = Modifier.weight(1f),
            onClick = {
                // The command runs on its own thread, so a slow one does not freeze the screen; the
                // result is handed back to the main thread.
                Thread {
                    val out = command.shellExec()
                    Handler(Looper.getMainLooper()).post { res = out }
                }.start()
            },
            contentPadding = PaddingValues(4.dp)
        ) {
            Icon(imageVector = Icons.Default.Send, contentDescription = "Send", tint = Color.White)
        }
    }

    return res
}

fun String.shellExec(command: String = this) : String {
    Log.d("TC", "Shell_exec commande reçue $command")
    try {
        // Runtime.exec splits the string on whitespace and starts the program directly, with no
        // shell, so pipes or redirections in the text reach it as plain arguments.
        val process = Runtime.getRuntime().exec(command)
        val (inputStream, errorStream) = process.readOutputs()
        // waitFor comes after the reads, which end only once the process has closed its streams.
        val code = process.waitFor()
        // A command that prints "ok" with no errors gives "Code = 0\nok", and empty streams add
        // nothing.
        var returnString = "Code = $code"
        if(errorStream.isNotEmpty()) returnString += "\n$errorStream"
        if(inputStream.isNotEmpty()) returnString += "\n$inputStream"
        Log.d("TC", returnString)
        return returnString
    } catch (e : Exception) {
        e.printStackTrace()
        Log.d("TC", "Erreur lors de l'exécution de la commande shell", e)
    }
    // Reached only when starting the process, reading its output or waiting on it throws.
    return "Cannot execute command : $command"
}

// Reads stdout and stderr to their end together (stderr on its own thread), so neither pipe can
// fill and block the process. Returns stdout, then stderr.
fun Process.readOutputs(): Pair<String, String> {
    var error = ""
    val errorReader = Thread { error = errorStream.bufferedReader().readText() }.apply { start() }
    val output = inputStream.bufferedReader().readText()
    // Joining makes sure the stderr text is complete and visible here before it is returned.
    errorReader.join()
    return output to error
}
