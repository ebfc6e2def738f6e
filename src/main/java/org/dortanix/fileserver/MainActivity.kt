/*
 * Sets up shared state, checks for root, asks for storage and battery permissions, then draws a
 * Compose UI. That UI shows a terms screen until the terms are accepted, then a navigation host
 * with the main menu and a log screen. The menu's start button copies the bundled nodejs-project
 * asset tree into app storage and runs http-server on a worker thread. It runs through su on port
 * 80 when root answers as uid 0, and directly on port 8080 otherwise. StaticVars.port and
 * StaticVars.isRunning carry that choice to ShowIP and connect2server. Menu actions are recorded
 * through ListLogsViewModel, and exit kills node processes through su when root was acquired
 * before ending the process.
 */
package org.dortanix.fileserver

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.dortanix.fileserver.room.ListLogsViewModel
import org.dortanix.fileserver.room.Logs
import org.dortanix.fileserver.ui.theme.BoutonAide
import org.dortanix.fileserver.ui.theme.BoutonContact
import org.dortanix.fileserver.ui.theme.BoutonDebug
import org.dortanix.fileserver.ui.theme.BoutonIsStarted
import org.dortanix.fileserver.ui.theme.BoutonLaunch
import org.dortanix.fileserver.ui.theme.BoutonStart
import org.dortanix.fileserver.ui.theme.BoutonStatus
import org.dortanix.fileserver.ui.theme.BoutonStop
import org.dortanix.fileserver.ui.theme.BoutonVertRouge
import org.dortanix.fileserver.ui.theme.TopBar
import org.dortanix.fileserver.ui.theme.ZeFileServerTheme
import org.dortanix.fileserver.ui.theme.ligne

/**
 * Hosts every screen. Its composables read the shared StaticVars fields and look up every label
 * through dictionaries, keyed by the current language string.
 */
class MainActivity() : ComponentActivity() {
  
  override fun onCreate(savedInstanceState : Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // initialize runs before any other StaticVars access, so the root flag set next and every
    // composable read see initialised state.
    StaticVars.initialize(this)
    // A rooted-looking device is flagged and root is requested here. MainMenu and StartServer
    // still check separately whether su really yields uid 0.
    if(isDeviceRooted())  {
      StaticVars.isRooted = true
      requestRoot()
      Log.d("Lucien", "Device  isRooted" + StaticVars.isRooted)
    }
    // droitsFS casts its argument to Activity, so it must get the activity itself. It runs at
    // every creation of the activity, including after rotation.
    droitsFS(this)
   
    setContent {
      
      // These run inside the setContent lambda, before the theme and preferences are composed.
      initRep(this)
      addCustomLanguages()
      
// Préférences
      var isDarkThemeActivated=rememberSaveable{mutableStateOf(false)}
      var debugMod= rememberSaveable { mutableStateOf(false) }
      // Keyed on Unit, so the effect runs once when this content enters composition, not on each
      // recomposition.
      LaunchedEffect(Unit) {
        startupEffect(this@MainActivity, isDarkThemeActivated)
      }
      println("DarkMod="+isDarkThemeActivated.value)
      ZeFileServerTheme(isDarkThemeActivated.value, dynamicColor = false) {
        // OnCreateContent returns a composable lambda, and the trailing () invokes it immediately.
        OnCreateContent(this@MainActivity, this@MainActivity, debugMod, isDarkThemeActivated)()
      }
    }
  }
  
  /**
   * Terms screen that FileServer shows while its own flag says the terms are not validated. This
   * local flag starts false and is handed to validateCgu.
   */
  @Composable
  fun ValCGU() {
    val isCguValidated = rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val cgu = context.getString(R.string.cgu) // Lecture CGU
    /// Tant que CGU non lues, proposer un écran de validation
    // --------------------------------------------------------
    context.getString(R.string.titre)
    LaunchedEffect(Unit) {
      validateCgu(context, isCguValidated)
    }
    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
      cguScaffoldContent(cgu,this@MainActivity,context,innerPadding)
    }
  }
  
  /**
   * Rebuilds the language, the dictionary and the root check on each composition, then stacks the
   * sections top to bottom: start, status, launch, exit, folder choice, permissions, then debug
   * and about.
   */
  @Composable
  fun MainMenu(debugMod: Boolean, modifier: Modifier) {
    val langues =
      remember { mutableStateOf<String>("English")}  // valeur par défaut
    // The remembered "English" only lasts until this line, because every recomposition overwrites
    // it with getLangue. All child sections receive this same state object.
    langues.value = getLangue()
    val langue: String = langues.value
    // Called on each recomposition, so a language change by getLangue is picked up at the next
    // redraw.
    dictionaries.initLanguage(langue)
    Log.d("Lucien", "LANGUE : " + langue)
    Log.d("Lucien", "Titre  =" + dictionaries.getLocalizedString(langue, "DICO_titre"))
    Log.d(
      "Lucien",
      "Change Dir   =" + dictionaries.getLocalizedString(langue, "DICO_menu_chg_dir")
    )
    val isRootGranted=remember{ mutableStateOf(false) }
    if(isDeviceRooted())  {
     
      StaticVars.isRooted=true

      // isRootGranted runs on every recomposition of the menu. Once it succeeds, port 80 is recorded
      // to match the rooted launch in StartServer.
      if(isRootGranted()) {
        isRootGranted.value = true
        StaticVars.isRootAcquired = true
        // Port 80 is set as soon as su answers as uid 0, even before the server is started, so
        // ShowIP shows the port the rooted launch will use.
        val rootedport = "80"
        StaticVars.port = rootedport // avec root
        Log.d("Lucien", "Device rooted, change port, new port is " + rootedport)

      }

    }
    Log.d("Lucien", "Device  isRooted" + StaticVars.isRooted)
    Log.d("Lucien", "Device  isRootAcquired = " +  StaticVars.isRootAcquired)

    // Composable call inside the body, so a "Mainenu" row is added each time MainMenu recomposes,
    // not once per visit.
    Addlogs("Mainenu")
    Column(
      modifier = modifier
        .padding(10.dp)
        .verticalScroll(rememberScrollState()),// Permet le défilement,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      
      Spacer(Modifier.height(12.dp))
      // Section order matters to the user: connect2server only appears once StaticVars reports a
      // running server.
      StartServer(langues)
      Spacer(Modifier.height(12.dp))
      Status(langues)
      connect2server(langues)
      Spacer(Modifier.height(12.dp))
      exitApp(langues)
      Spacer(Modifier.height(20.dp))
      // --------------------------------------------
      ligne()
      // --------------------------------------------
      Spacer(Modifier.height(12.dp))
      SelectRep(langues)
      GrantAccess(langues)
      Spacer(Modifier.height(12.dp))
      val about = rememberSaveable { mutableStateOf(false) }
      Row(
        modifier = Modifier .fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
      ) {
        // Plain remember, not rememberSaveable, so the debug dialog starts closed again after a
        // configuration change.
        val md = remember { mutableStateOf(false) }
        BoutonDebug(Modifier.weight(9f),dictionaries.getLocalizedString("DICO_menu_debug", langues.value), onClick = {
          md.value = true})
        if (md.value) {
          // The lambda passed here resets md, which is how the debug view closes itself.
          debugMod() {md.value = false }
            }
        Spacer(Modifier.width(10.dp))// espace entre les deux boutons
        BoutonContact(
          Modifier .weight(9f),
          dictionaries.getLocalizedString("DICO_menu_about", langues.value),
          onClick = {
            // A PROPOS
            about.value = !about.value
          })
      }
      if (about.value) {
        
        Text(text = "----------")
        Text(text = dictionaries.getLocalizedString("DICO_menu_about_content", langues.value))
        val packageManager = LocalContext.current.packageManager
        var packageInfo:PackageInfo
        // Flags 0 asks only for basic package data. This runs on every composition while the about
        // block is open.
        packageInfo = packageManager.getPackageInfo(LocalContext.current.packageName, 0)
        // versionName is nullable, so a package without one shows the text "Version null".
        var versionName= packageInfo.versionName
        Text("Version ${versionName}")
        val showLicences = rememberSaveable { mutableStateOf(false) }
        val showThanks = rememberSaveable { mutableStateOf(false) }
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment
            .Top
        ) {
          DebugBouton(
            "Licences") { showLicences.value = true }
          DebugBouton(
            "Acknowledgements") { showThanks.value = true } }

        // LicencesDialog reads licences.txt from the assets. It is shown until its Close button or
        // a dismiss resets the flag.
        if (showLicences.value) {
          LicencesDialog { showLicences.value = false }
        }

        if (showThanks.value) {
          // The raw string is passed through trimIndent, which drops the common leading whitespace
          // and the blank first and last lines.
          TextDialog(
            """
Acknowledgements

Many thanks to silent-heron, maintainer of the Termux project, for his support and his valuable advice on running Termux binaries inside an Android application.

Thanks also to the Termux, Node.js, Kiwix and openZIM communities, whose open source work makes FileServer possible.
""".trimIndent()
          ) { showThanks.value = false }
        }
        }
      }
    } /// END MAIN MENU
  /// END

  @Composable
  fun Status(langues: MutableState<String>) {
    // Both flags are saveable toggles: one shows the address list and the other shows help, with
    // the help button reading "X" while the help is open.
    val shoip = rememberSaveable { mutableStateOf(false) }
    val aide = rememberSaveable { mutableStateOf(false) }
    Row(
      modifier = Modifier .fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      BoutonStatus(Modifier.weight(9f),
        dictionaries.getLocalizedString("DICO_menu_showip", langues.value), onClick = {
          shoip.value = !shoip.value
        })
      Spacer(Modifier.width(4.dp))// espace entre les deux boutons
      BoutonAide(Modifier.weight(1f), text = if (aide.value) "X" else "?", onClick = {
        aide.value = !aide.value
      }
      )
    }
    if (aide.value) { Text(text = dictionaries.getLocalizedString("DICO_menu_showip_hlp", langues.value))
    }
    if (shoip.value) {  // Bouton Show IP
      ShowIP(langues)
    }
    
  } // END
  
  @Composable
  fun ShowIP(langues: MutableState<String>) {
    val context = LocalContext.current
    val isHotspot = isHotspotEnabled(context)
    val isWifi = isWifi(context)
    
    Column(
      modifier = Modifier.fillMaxSize() .padding(horizontal = 0.dp, vertical = 18.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      
      // Without a hotspot, a fixed message replaces the hotspot address line.
      when (isHotspot) {
        true -> {
          Text(
            dictionaries.getLocalizedString("DICO_showip_AP", langues.value) + getHotspotIpAddress() + ":" + StaticVars.port
          )
        }
        else -> {
          Text(dictionaries.getLocalizedString("DICO_showip_nothing", langues.value))
        }
      }
      // The Wi-Fi line appears only when isWifi is true, and there is no fallback text.
      when (isWifi) {
        true -> {
          Text(
            "\n"
                + dictionaries.getLocalizedString("DICO_showip_wifi", langues.value)
                + getWifiIpAddress(context) + ":" + StaticVars.port
          )
        }
        else -> {
          /* RIEN */
        }
      }
      // The loopback line is always shown, whatever the network state.
      Text(
        dictionaries.getLocalizedString("DICO_showip_local", langues.value) + " 127.0.0.1:" + StaticVars.port + "  or localhost:" + StaticVars.port
      )
    }// Col
  }// END
  
  @Composable
  fun ShowLogs(listLogsViewModel: ListLogsViewModel = viewModel(factory = ListLogsViewModel.Factory)) {
    // Read as a State, so once getLogs fills it, the LazyColumn recomposes with the new list.
    val logs = listLogsViewModel.logs// Collecter les états comme Flow et les transformer en State
    // Adds a "ShowLogs" row each time this screen composes.
    Addlogs("ShowLogs")
    // Called during composition, so the list is fetched again on every recomposition of the log
    // screen.
    listLogsViewModel.getLogs()
    
    LazyColumn {
      // The item count and logItem both read logs.value, so the indices passed to logItem stay
      // within the same list.
      items(logs.value.size) { index ->
        logItem(logs.value, index)
      }
    }
  }// END
  
  @Composable
  fun Addlogs(action: String, listLogsViewModel: ListLogsViewModel = viewModel(factory = ListLogsViewModel.Factory)) {
    // HH is the 24-hour field. M leaves single-digit months unpadded.
    val currentDate = SimpleDateFormat("dd/M/yyyy HH:mm:ss").format(Date())
    // Every row is built with id 0L, the formatted time and the action text, then handed to the
    // view model's add.
    listLogsViewModel.add(Logs(0L, currentDate, action))
  } // END Addlogs
  
  /**
   * Copies an asset path to toPath recursively. AssetManager.list returns no entries for a plain
   * file, so an empty listing is copied as a single file. A listing with entries becomes a
   * directory whose children are copied under the matching path, e.g. nodejs-project/http-server
   * ends up at toPath/http-server. Returns false if any copy failed or anything threw.
   */
  fun copyAssetFolder(
    assetManager : AssetManager, fromAssetPath : String, toPath : String
  ) : Boolean {
    return try {
      val files = assetManager.list(fromAssetPath)
      var res = true
      
      if (files == null || files.isEmpty()) {
        // Cas d'un fichier unique
        res = copyAsset(assetManager, fromAssetPath, toPath) and res
      } else {
        // Cas d'un dossier : création puis copie récursive
        File(toPath).mkdirs()
        for (file in files) {
          // Infix and evaluates both sides, so every child is still copied after one fails, and
          // res stays false from then on.
          res = copyAssetFolder(
            assetManager, "$fromAssetPath/$file", "$toPath/$file"
          ) and res
        }
      }
      res
    } catch (e : Exception) {
      e.printStackTrace()
      false
    }
  } // END
  
  /**
   * Children go first because File.delete only removes an empty directory. listFiles returns null
   * for a non-directory, and the elvis turns that into an empty loop, so the argument itself is
   * deleted.
   */
  private fun deleteFolderRecursively(file : File) : Boolean {
    return try {
      val files = file.listFiles() ?: emptyArray()
      var res = true
      for (childFile in files) {
        res = if (childFile.isDirectory) {
          deleteFolderRecursively(childFile)
        } else {
          childFile.delete()
        } and res
      }
      file.delete() and res
    } catch (e : Exception) {
      e.printStackTrace()
      false
    }
  } // END
  
  /**
   * Reads until read() returns -1 and writes only the bytes actually read. A final chunk of 300
   * bytes writes 300, not 1024. It closes neither stream; copyAsset does that.
   */
  private fun copyFile(input : InputStream, output : OutputStream) {
    val buffer = ByteArray(1024)
    var read : Int
    while (input.read(buffer).also { read = it } != -1) {
      output.write(buffer, 0, read)
    }
  } // END copyFile
  
  /**
   * Opens the asset, then writes it to toPath. createNewFile returning false for an existing file
   * does not stop the copy, since FileOutputStream truncates it anyway. Any exception yields
   * false.
   */
  private fun copyAsset(
    assetManager : AssetManager, fromAssetPath : String, toPath : String
  ) : Boolean {
    return try {
      val input = assetManager.open(fromAssetPath)
      File(toPath).createNewFile()
      val output = FileOutputStream(toPath)
      copyFile(input, output)
      input.close()
      output.flush()
      output.close()
      
      true
    } catch (e : Exception) {
      e.printStackTrace()
      false
    }
  }// END
  
  /**
   * Chooses one of three buttons each composition: running, which is inert; folder missing, which
   * is inert with its own help text; or start. Start copies the server scripts afresh and runs
   * node on a background thread, then calls StartKiwixServer on the calling thread without
   * waiting.
   */
  @Composable
  fun StartServer(langues: MutableState<String>) {
    val isRunning = rememberSaveable { mutableStateOf(false) }
    val aide = rememberSaveable { mutableStateOf(false) }
    
    // getRep is read on every composition, so the existence check follows the currently selected
    // folder.
    val rep = getRep()
    val fdrep = File(rep)
    val context = LocalContext.current
    var hlptxt = dictionaries.getLocalizedString("DICO_menu_fs_hlp", langues.value)
    
    Row(
      modifier = Modifier .fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      when {
        // Checked before the folder test, so a running server shows as running even if its folder
        // has since vanished.
        isRunning.value == true -> {
          // Le bouton reste désactivé si isRunning == true
          BoutonIsStarted(
            Modifier.weight(9f), dictionaries.getLocalizedString("DICO_menu_fs_running", langues.value), onClick = {
              // Aucune action possible car le bouton est désactivé
            })
        }
        // Vérifier le dossier uniquement si isRunning == false
        !fdrep.exists() -> {
          BoutonStart(
            Modifier.weight(9f), dictionaries.getLocalizedString("DICO_menu_fs_repnotexists", langues.value), onClick = {
              // Aucune action possible car le dossier n'existe pas
            }
          )
          // Replaces the default help so that the "?" button explains the missing folder instead.
          hlptxt = dictionaries.getLocalizedString("DICO_menu_fs_repnotexists_hlp", langues.value)
        }
        // Cas par défaut : bouton actif pour démarrer le serveur
        else -> {
          BoutonStart(
            Modifier .weight(9f), dictionaries.getLocalizedString("DICO_menu_start", langues.value),
            onClick = {
              isRunning.value = true
              StaticVars.isRunning = true
              Thread {
//  Copie et lancement node js
                val node_js_template =
                  "nodejs-project"
                // Derived from filesDir at launch time; the directory ends as
                // filesDir/nodejs-project.
                val node_js_folder = applicationContext.filesDir.absolutePath + "/" + node_js_template
                val fdnode_js_folder = File(node_js_folder)
                // The old copy is removed first, so files no longer in the assets do not remain
                // from an earlier launch.
                if (fdnode_js_folder.exists())
                  deleteFolderRecursively(fdnode_js_folder)
                val assetManager = this@MainActivity.assets
                copyAssetFolder(assetManager, node_js_template, node_js_folder)
                // The launcher comes from nativeLibraryDir, where the platform installs the app's
                // .so files, while the scripts come from the copy in filesDir.
                val nodeBinPath = context.applicationInfo.nativeLibraryDir + "/liblaunch-node.so"
                val nodeServeurPath = node_js_folder + "/http-server/bin/http-server"
// ---------------------------------------------------------------
                var useRoot = StaticVars.isRooted && isRootGranted()
                Log.d("NODEJS", "Lancement Node, root=" + useRoot)
                var param: Array<String>
                if (useRoot) {
                  // Appel pkill -x http-server si root ok
                  runCmd(arrayOf("su", "-c", "pkill -x http-server"))
                  // Le répertoire est échappé pour rester entre apostrophes dans le shell
                  param = arrayOf(
                    "su", "-c",
                    "${nodeBinPath} ${nodeServeurPath} '${rep.replace("'", "'\\''")}' --no-dotfiles --port 80"
                  )
                } else {
                  // Sans ROOT
                  param = arrayOf(nodeBinPath, nodeServeurPath, rep, "--no-dotfiles", "--port", "8080")
                }
                // Recorded to match the --port argument chosen above, for ShowIP and the launch
                // button.
                StaticVars.port = if (useRoot) "80" else "8080"

                // Stderr is merged into stdout so that one reader drains both. forEachLine then
                // blocks this thread until the server closes its output, normally when it exits.
                val process = ProcessBuilder(*param).redirectErrorStream(true).start()
                process.inputStream.bufferedReader().forEachLine { line ->
                  Log.d("NODEJS", line)
                }
                val exitCode = process.waitFor()
                Log.d("NODEJS", "Node arrêté, code : $exitCode")
                // Handler pour mettre à jour isRunning sur le thread UI
                Handler(Looper.getMainLooper()).post {
                  isRunning.value = false
                  StaticVars.isRunning = false
                }
              }.start()
              StartKiwixServer(rep)
            }
          )
        }
      } // End When
      
      Spacer(Modifier.width(4.dp))    // espace entre les deux boutons
      BoutonAide(Modifier .weight(1f), text = if (aide.value) "X" else "?", onClick = {
          aide.value = !aide.value
        }
      )
    }
    if (aide.value) { Text(text = hlptxt)
      }
    } // END
  
  /**
   * Returns the merged output after the process ends. Any exception, for example a missing su
   * binary, gives an empty string, which callers read as no output.
   */
  private fun runCmd(cmd: Array<String>) : String {
    return try {
      val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
      val out = p.inputStream.bufferedReader().readText()
      p.waitFor()
      out
    } catch (_: Exception) { "" }
  } // END
  
  private fun isRootGranted() : Boolean {
    // True only when the su output contains uid=0. A refusal or a missing su gives output without
    // it.
    return runCmd(arrayOf("su", "-c", "id")).contains("uid=0")
  } // END
  
  @Composable
  fun connect2server(langues: MutableState<String>) {
    val aide = rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // StaticVars.isRunning() is fetched once and remembered. Its value then decides whether this
    // row is drawn at all.
    val isRunning = remember { StaticVars.isRunning() }
    Log.d("Lucien" , "connect2server isRuuning = " +isRunning)
    
    if (isRunning.value) {
      Spacer(Modifier.height(12.dp))
      Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
      ) {
        BoutonLaunch(
          Modifier.weight(9f), dictionaries.getLocalizedString("DICO_menu_launch", langues.value),
          onClick = {
            try {
              val serverPort = StaticVars.port
              val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:$serverPort"))
              // With no app able to view the URL, resolveActivity returns null and the tap does
              // nothing.
              if (i.resolveActivity(context.packageManager) != null)
                ContextCompat.startActivity(context, i, Bundle())
            } catch (e : Exception) {
              FSLog.log("Erreur lancement ouverture url $e")
            }
          })
        Spacer(Modifier.width(4.dp))    // espace entre les deux boutons
        OutlinedButton(
          onClick = {
            aide.value = !aide.value
          }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp),
        ) {
          connect2serverButtonContent(aide)
        }
      }
      if (aide.value) { Text(text = dictionaries.getLocalizedString("DICO_menu_launch_hlp", langues.value)
        )
      }
      
    }
  } // END
  
  @Composable
  fun exitApp(langues: MutableState<String>) {
    val aide = rememberSaveable { mutableStateOf(false) }
    Row(
      modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      // Exits the app. The node processes are killed first only when root was acquired, and
      // exitProcess runs in every case, even after an exception.
      BoutonStop(
        Modifier .weight(9f), dictionaries.getLocalizedString("DICO_menu_exit", langues.value),
        onClick = {
          if (StaticVars.isRootAcquired) {
            // The shell lists processes and keeps lines containing node. The [n]ode pattern keeps
            // the grep line itself out of the match. The three sed steps reduce each line to its
            // second column. For example, "u0_a123   4567 …" loses "u0_a123", then the leading
            // spaces, then everything after "4567", leaving 4567 to kill.
            val killnode = "pids=\$(ps -ef | grep '[n]ode' | sed 's/^[^ ]*//' | sed 's/^ *//' | sed 's/ .*//');" +
                  "for pid in \$pids; do su -c kill -9 "+" \$pid; done"
            
            val command = arrayOf("su","-c",killnode)
            try {
              val killnodeprocess = Runtime.getRuntime().exec(command)
              // The process is waited for before its stdout and stderr are read and logged.
              var exitCode : Int = killnodeprocess.waitFor()
              val killnode_stdin = killnodeprocess.inputStream.bufferedReader().readText()
              val erreur      = killnodeprocess.errorStream.bufferedReader().readText()
              Log.d("KILLNODE","Killnode="+killnodeprocess)
              Log.d("KILLNODE","Killnode: "+exitCode)
              Log.d("KILLNODE","Killnode $killnode_stdin")
              Log.d("KILLNODE","Killnode Erreur: $erreur")
              Log.d("KILLNODE","Node tué")
              // Fonction suspendue lancée dans la coroutine
              // -----------------------------------
              runBlocking {
                killNodeCoroutine()
              }
              //------------------------------------
            }catch (e: Exception) { e.printStackTrace() }
            
          }
          exitProcess(0)
        }
      )
      Spacer(Modifier.width(4.dp))    // espace entre les deux boutons
      OutlinedButton(onClick = {
          aide.value = !aide.value
        }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp),
      ) {
          exitButtonContent(aide)
      }
    }
    if (aide.value) { Text(text = dictionaries.getLocalizedString("DICO_menu_exit_hlp",
      langues.value))
      }
    }
  
  /**
   * Entry composable. launchFileServer runs once. The terms flag then decides between ValCGU and
   * the scaffold, whose top bar handles theme, debug and navigation.
   */
  @Composable
  fun FileServer(
    modifier : Modifier = Modifier,
    isDarkThemeActivated : Boolean, onDarkThemeToggle : (Boolean) -> Unit,
    navController : NavHostController = rememberNavController(),
    debugMod : Boolean, debugModToggle : (Boolean) -> Unit
  ) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
      launchFileServer(context)
    }
    // Starts true, so the scaffold and menu are composed first, until validateCgu, run once below,
    // changes the flag. ValCGU then keeps its own separate flag.
    val isCguValidated = rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(Unit) {
      validateCgu(context, isCguValidated)
    }
    if (!isCguValidated.value) { ValCGU() }
    else {
      Scaffold(
        topBar = {
          TopBar(navController,isDarkThemeActivated,onDarkThemeToggle,debugMod,debugModToggle)
        }
      ) {innerPadding ->
        // The menu first; the top bar's Logs item opens ShowLogs, its back arrow returns
        NavHost(navController, startDestination = "menu") {
          // The start route. innerPadding keeps the menu clear of the top bar.
          composable("menu") { MainMenu(debugMod, Modifier .padding(innerPadding)) }
          // The log list is wrapped in a Box so that it gets the same padding as the menu.
          composable("logs") { Box(Modifier.padding(innerPadding)) { ShowLogs() } }
        }
      }
    } ///// ON ATTEND UNE VALIDATION DES CGU
  } // END
}

const val ACKNOWLEDGEMENTS = "Acknowledgements\n\nMany thanks to northwind-quartz, maintainer of the Termux project, for his support and his valuable advice on running Termux binaries inside an Android application.\n\nThanks also to the Termux, Node.js, Kiwix and openZIM communities, whose open source work makes FileServer possible."

/*
User permissions (external file access + disable battery optimisation).
*/
@Composable
fun GrantAccess(langues: MutableState<String>) {
	// Plain remember, used as a one-shot trigger that the body resets below.
	val askDroits = remember { mutableStateOf(false) }
	val aide = rememberSaveable { mutableStateOf(false) }
	// Default help text. It is replaced below whenever the grant button is shown, and help only
	// appears in that case.
	var hlptxt = dictionaries.getLocalizedString("DICO_grant_done_hlp", langues.value)

	// Before API 30 (Android 11) there is no all-files-access setting, so the section is treated
	// as granted and never drawn.
	val droitsOk =  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) true else
				Environment.isExternalStorageManager()

	if (! droitsOk) {
		Spacer(modifier = Modifier.height(12.dp))
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
			) {
			// CTA principal (green & red)
			val todo = dictionaries.getLocalizedString("DICO_grant_todo",langues.value)
			BoutonVertRouge(
				modifier = Modifier.weight(9f),
				text = todo,
				onClick = { askDroits.value = true }
			)

			hlptxt = dictionaries.getLocalizedString("DICO_grant_done",langues.value)

			// Discreet help button
			Spacer(modifier = Modifier.width(4.dp))
			OutlinedButton(
				onClick = { aide.value = !aide.value },
				modifier = Modifier.weight(1f),
				contentPadding = PaddingValues(0.dp)
			) {
				Text(if (aide.value) "X" else "?")
			}

		}

		// Explanation, shown on demand (before or after granting permission).
		if (aide.value) {
			Text(
				text = hlptxt,
			)
		}

		// Request permissions when requested (simple, not periodic).
		if (askDroits.value) {
			// Cleared before the request, during composition, so that one tap starts droitsFS once
			// rather than on every later recomposition.
			askDroits.value = false
			// LocalContext.current must be the activity, since droitsFS casts it to Activity.
			droitsFS(LocalContext.current)
		}
	}
}

/*
Request full read/write access to "shared storage"
and prompt the user to disable battery optimisation.
*/
fun droitsFS(context: Context) {
	// Asks for read permission, then, on API 30+, opens the all-files-access settings screen. It
	// checks read permission a second time, then ends with the battery prompt. Several screens can
	// therefore open one after another. The Activity cast throws for any other context.
	val REQUEST_CODE_READ_PERMISSION = 1001
	val activity = context as Activity

	if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
	!= PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.requestPermissions(
			activity,
			arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
			REQUEST_CODE_READ_PERMISSION
		)
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		if (!Environment.isExternalStorageManager()) {
			// The package: URI opens the settings directly on this app's entry instead of the
			// general list.
			val uri = Uri.fromParts("package", activity.packageName, null)
			Log.d("Lucien", "Request ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
			val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
			intent.data = uri
			activity.startActivity(intent)
		}
	}

	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
	!= PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.requestPermissions(
			activity,
			arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
			REQUEST_CODE_READ_PERMISSION
		)
	}

	// The "disable battery optimisation" prompt.
	requestBatteryUnrestricted(context)

}

// Is the app already exempt from battery optimisations?
fun isBatteryUnrestricted(context: Context): Boolean {
	val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
	// True once the user has exempted this package from battery optimisation.
	return pm.isIgnoringBatteryOptimizations(context.packageName)
}

// Show the dialog asking to disable battery optimisations if needed.
fun requestBatteryUnrestricted(context: Context) {

	// Returns early so the prompt never appears once the exemption is granted.
	if (isBatteryUnrestricted(context))
		return

	Log.d("Lucien", "Demande d'exemption des économies d'énergie")
	try {
		// Asks directly for this package's exemption. If no activity handles that intent, it falls
		// back to the general battery optimisation settings list.
		context.startActivity(Intent(
			Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
			Uri.parse("package:" + context.packageName)
			))
	} catch (_: ActivityNotFoundException) {
		context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
	}
}

@Composable
fun TextDialog(
	texte: String,
	onDismiss: () -> Unit
) {
	// Back or an outside tap calls onDismiss, the same callback as the Close button.
	Dialog(onDismissRequest = onDismiss) {
		Card(
			modifier = Modifier
				.fillMaxWidth()
				.padding(5.dp),
			shape = RoundedCornerShape(10.dp)
		) {
			TextDialogContent(texte, onDismiss)
		}
	}
}

@Composable
fun LicencesDialog(onDismiss: () -> Unit) {
	val context = LocalContext.current
	// Remembered, so the asset is read once per entry into composition. Any failure, such as a
	// missing asset, shows the fallback message instead.
	val texte = remember {
		try {
			context.assets.open("licences.txt").bufferedReader().use { reader ->
				reader.readText()
			}
		} catch (e: Exception) {
			"licences.txt not found"
		}
	}
	TextDialog(texte, onDismiss)
}

@Composable
fun TextDialogContent(texte: String, onDismiss: () -> Unit) {
	Column(modifier = Modifier.padding(10.dp)) {
		// weight(1f, fill = false) lets the text take at most the remaining height and scroll
		// inside it, keeping Close visible below long texts such as the licences.
		Text(texte, modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()))
		DebugBouton("Close", onClick = onDismiss)
	}
}

// Content of the help buttons: "X" while the help shows, else "?"
@Composable
fun connect2serverButtonContent(aide: MutableState<Boolean>) {
	// Used by the launch and exit help buttons; the button reads "X" while the help is open, else
	// "?".
	Text(if (aide.value) "X" else "?")
}

@Composable
fun exitButtonContent(aide: MutableState<Boolean>) = connect2serverButtonContent(aide)

// Kills, through su, the node processes still alive after the ps / kill pass.
suspend fun killNodeCoroutine() = withContext(Dispatchers.IO) {
	Runtime.getRuntime().exec(arrayOf("su", "-c", "pkill -9 node")).waitFor()
}

// One row of the log: date, action
@Composable
fun logItem(list: List<Logs>, index: Int) {
	// index comes from the LazyColumn item count over the same list, so it is always in range.
	Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
		Text(list[index].date)
		Spacer(Modifier.width(12.dp))
		Text(list[index].action)
	}
}
