/*
 * Manages the folder the app shares, kept as a path string in DataStore. SelectRep shows that
 * folder and lets the user pick a new one through the system tree picker. The picked URI is turned
 * into a file path by getPathFromUri, saved, and then the app relaunches itself. At launch,
 * initRep checks the saved path once per saved state. If the path is not a directory,
 * searchForDirectory scans storage for a folder named ".fileserverdir" or "fileserverdir", stores
 * the result and makes sure it holds a .nomedia file.
 */
package org.dortanix.fileserver

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.DataStoreManager
import org.dortanix.fileserver.ui.theme.BoutonAide
import org.dortanix.fileserver.ui.theme.BoutonRep
import org.dortanix.fileserver.ui.theme.Blanc

@Composable
fun getRep(): String {
    // The flow is collected with an initial value of "", so callers see an empty path until
    // DataStore emits the stored one.
    var currentRep = DataStoreManager.getSharedRep(LocalContext.current).collectAsState("")

    return currentRep.value

}

@Composable
fun SelectRep(langues: MutableState<String>) {
    // The value is reassigned from DataStore on every composition, so the saved value only bridges
    // the gap before the first emission.
    var curentRep: String by rememberSaveable { mutableStateOf("") }
    var rep = remember { mutableStateOf("") }
    val context = LocalContext.current
    // The cast throws ClassCastException if this composable is hosted by a context that is not an
    // Activity.
    val activity = context as Activity
    val isDirectoryPicked = remember { mutableStateOf(false) }
    val aideShown = remember { mutableStateOf(false) }

    // On cancel the picker returns a null URI, and the let block skips everything, so nothing is
    // stored and no restart happens.
    val dirPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        uri?.let {
            val flag = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // An existing grant for the same URI is released before being taken again, so the tree
            // holds a single fresh read and write grant.
            if (checkUriPersisted(
                    activity.contentResolver,
                    uri
                )
            ) {
                activity.contentResolver.releasePersistableUriPermission(
                    uri,
                    flag
                )
            }
            // Persisting the grant lets the app keep access to the tree after the process is
            // killed and relaunched.
            activity.contentResolver.takePersistableUriPermission(
                it, flag
            )
            isDirectoryPicked.value = true
            // A tree URI outside the two formats that getPathFromUri understands is saved as an
            // empty path.
            rep.value = getPathFromUri(uri) ?: ""



            FSLog.log("Newdir=" + rep.value)

            // The callback runs on the main thread, so blocking here means the write finishes
            // before the recomposition that reads isDirectoryPicked and restarts the app.
            runBlocking {
                    DataStoreManager.setSharedRep(context, rep.value)
            }

        }
    }

    // The flow is collected with an initial value of "", so the label briefly shows no directory
    // until DataStore answers.
    var currentRep = DataStoreManager.getSharedRep(context).collectAsState("")
    curentRep = currentRep.value


    Surface(
        modifier = Modifier
            .padding(0.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Blanc, border = BorderStroke(1.dp, Blanc)
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {


            Text(
                dictionaries.getLocalizedString("DICO_menu_current_dir", langues.value) + "$curentRep",
                modifier = Modifier.wrapContentSize(Alignment.Center)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Uri.EMPTY is passed as the picker's starting location.
                BoutonRep(
                    modifier = Modifier.weight(9f),
                    dictionaries.getLocalizedString("DICO_menu_chg_dir", langues.value)
                )
                { dirPickerLauncher.launch(Uri.EMPTY) }

                Spacer(Modifier.width(4.dp))
                // The same button opens the help text with "?" and closes it with "X".
                val aide = if (aideShown.value) "X" else "?"
                BoutonAide(modifier = Modifier.weight(1f),aide)
                { aideShown.value = !aideShown.value }

            }

            if (aideShown.value) {
                Text(dictionaries.getLocalizedString("DICO_menu_chg_dir_hlp", langues.value))
            }


            // Once a folder is picked, the next composition starts a new MainActivity in a cleared
            // task and ends the process, so startup code reads the new path from scratch.
            if (isDirectoryPicked.value) {
                // Redemarrage de l'application
                val intent = Intent(activity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                val options = Bundle()
                // Waits 500 ms on the composing thread before the relaunch.
                runBlocking {
                    delay(500)
                }

                ContextCompat.startActivity(context, intent, options)
                System.exit(0)
            }

        }
    }
}

fun checkUriPersisted(contentResolver: ContentResolver, uri: Uri): Boolean {
    // Vérifier si l'URI a déjà une autorisation persistée
    val persistedUris = contentResolver.persistedUriPermissions
    // Matching uses Uri equality against every persisted grant, whatever its read or write flags.
    return persistedUris.any { it.uri == uri }
}

/**
 * For example, "/tree/primary:Download/Share" gives "/sdcard/Download/Share", and any other shape
 * gives null.
 */
fun getPathFromUri(uri: Uri): String? {

    val path = uri.path ?: return null
    println("Uri path: $path") // Ajout de log pour voir le chemin

    // Vérifie si le chemin est un chemin local (stockage interne)
    if (path.startsWith("/tree/primary:")) {
        // Chemin pour le stockage interne
        val cleanedPath = path.removePrefix("/tree/primary:")
        return "/sdcard/$cleanedPath"
    }

    // Vérifie le chemin pour les cartes SD (expression régulière ajustée)
    val sdCardPattern = "/tree/[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}:.*".toRegex()
    // The volume id must be two groups of four hexadecimal digits joined by a dash. For example,
    // "/tree/1A2B-3C4D:Music" gives "/storage/1A2B-3C4D/Music".
    if (path.matches(sdCardPattern)) {
        // Extraire la partie utile du chemin
        val cleanedPath = path.removePrefix("/tree/")
        // Only the text between the first and second colons becomes directoryPath, so any later
        // colon-separated part is dropped.
        val pathParts = cleanedPath.split(":")

        if (pathParts.size >= 2) {
            val sdCardId = pathParts[0]
            val directoryPath = pathParts[1]
            return "/storage/$sdCardId/$directoryPath"
        }
    }

    // Si le chemin ne correspond à aucun format connu
    return null
}

/**
 * Appelée au lancement de l'application recherche le rep et le stocke si besoin
 */

@Composable
fun initRep(context: Context) {

    // Saved across recreation, so the check and search run at most once per saved state, even when
    // they find nothing.
    var hasBeenInit: Boolean by rememberSaveable { mutableStateOf(false) }
    var curentRep: String by rememberSaveable { mutableStateOf("") }
    val isDirectoryPicked = remember { mutableStateOf(false) }

    // After the first completed check, this composable stops collecting the DataStore flow.
    if (hasBeenInit) {
        return
    }
    // 1) Curent rep= stored one or "initrep" while DataStore has not answered
    curentRep = DataStoreManager.getSharedRep(context).collectAsState("initrep").value

    // 2) Once the stored rep is known, check it
    if (curentRep != "initrep") {

        FSLog.log("intRep() - curentRep=" + curentRep)

        // 2-1 ) If curentRep does not exist , search for one
        val curentRepFd = File(curentRep)
        // A path that exists but is a regular file also triggers the search.
        if (!curentRepFd.exists() || !curentRepFd.isDirectory) {
            val searchedRep = searchForDirectory(context)
            FSLog.log("Searched REP=" + searchedRep)
            // 3) If dir is found write it to data store
            if (searchedRep != null) {
                curentRep = searchedRep
                // Written before hasBeenInit is set: an effect here would leave composition on the
                // next recomposition (the early return above) and could be cancelled unwritten.
                runBlocking {
                    DataStoreManager.setSharedRep(context, curentRep)
                }
            }
        }
        // Set only after a real stored value has been handled, so the "initrep" placeholder never
        // ends initialisation.
        hasBeenInit = true
    }
}

/**
 * The dotted name is searched over the whole tree before the plain name, so a deeper
 * ".fileserverdir" wins over a shallower "fileserverdir".
 */
fun findDirectory(
    path: File?,
    currentDepth: Int = 0,
    maxDepth: Int = 3
): String? {
    // Recherche de ".fileserverdir"
    var result = findDirectoryByName(path, ".fileserverdir", currentDepth, maxDepth)

    // Sinon recherche de "fileserverdir"
    if (result == null) {
        result = findDirectoryByName(path, "fileserverdir", currentDepth, maxDepth)
    }

    if (result != null) {
        ensureNoMedia(File(result))
    }
    return result
}

/**
 *   recherche récursive d'un répertoire specifié dans arborescence
 */
private fun findDirectoryByName(
    path: File?,
    targetDirName: String,
    currentDepth: Int,
    maxDepth: Int
): String? {
    // The depth check is a guard for direct calls; recursion itself stops at maxDepth.
    if (path == null || currentDepth > maxDepth) return null
    try {
        // listFiles returns null for unreadable or non-directory paths, which ends this branch
        // without a match.
        val files = path.listFiles() ?: return null
        // The search is depth-first, and the first match in listFiles order is returned. That
        // order comes from the file system.
        for (file in files) {
            if (file.isDirectory) {
                if (file.name.equals(targetDirName, ignoreCase = true)) {
                    Log.d("Marcel", "Directory found: ${file.absolutePath}")
                    return file.absolutePath
                } else if (currentDepth < maxDepth) {
                    val result = findDirectoryByName(file, targetDirName, currentDepth + 1, maxDepth)
                    if (result != null) {
                        return result
                    }
                }
            }
        }
    } catch (e: SecurityException) {
        Log.e("Marcel", "Security exception: ${e.message}")
        e.printStackTrace() // Optionnel : pour plus de détails sur l'exception
    }
    return null
}

fun ensureNoMedia(dir: File) {
    val nm = File(dir, ".nomedia")
    // Any existing entry named .nomedia, even a directory, counts as present.
    if (nm.exists()) return
    try {
        // un fichier .nomedia exclut le dossier du MediaStore
        if (nm.createNewFile()) {
            Log.d("Marcel", ".nomedia created: ${nm.absolutePath}")
        } else {
            Log.w("Marcel", ".nomedia not created: ${nm.absolutePath}")
        }
    } catch (t: Exception) {
        Log.e("Marcel", "Cannot create .nomedia: ${t.message}")
    }
}

@Composable
fun searchForDirectory(context: Context): String? {
    // Entries can be null for storage that is not currently mounted.
    val externalDirs = context.getExternalFilesDirs(null)
    var result: String? = null
    for (directory in externalDirs) {
        if (directory != null) {
            var parent = directory
            // The search climbs from each app folder through every ancestor, for example from
            // ".../Android/data/<package>/files" up to the volume root and beyond. Each level is
            // searched to depth, and the first hit is returned.
            while (parent != null) {
                result = findDirectory(parent)
                if (result != null) {
                    return result
                }
                parent = parent.parentFile
            }
        }
    }

    // The parent of the data directory is searched only when no external directory or ancestor
    // yields a match.
    result = findDirectory(Environment.getDataDirectory().parentFile)

    return result
}
