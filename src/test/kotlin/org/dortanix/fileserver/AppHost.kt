/*
 * Gives the tests what a device and a running app would: storage, the answer to the all-files
 * request, the native library path, HTTP probes of the started servers and control of their
 * processes. AppHost.start builds the activity, acceptCgu passes the terms, and startServer starts
 * serving and waits for an answer. Tests call freshProcess before start so no state from an
 * earlier test carries over, and stopServers afterwards so the ports are free again.
 */
package org.dortanix.fileserver

import android.app.AppOpsManager
import android.app.Application
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.Permission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.dataStore
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

// The host's part for the tests: what a device gives the app (its extracted native libraries,
// a fresh process, the user's storage).
object AppHost {
    /**
     * A getter, so each use reads the current application instead of one kept from an earlier
     * test.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    // The user's shared folder, <external storage>/fileserverdir
    fun sharedDir(): File = File(Environment.getExternalStorageDirectory(), "fileserverdir").apply { mkdirs() }

    // A new install in a fresh process: no stored preferences, no all-files access yet, no server
    // flag (the sandbox keeps statics between tests)
    fun freshProcess() {
        manager(false)
        // runBlocking waits until the cleared preferences are written, so the next start begins
        // with the terms not yet accepted.
        runBlocking { app.dataStore.edit { it.clear() } }
        StaticVars.isRunning = false
    }

    // The user's answer on the all-files access screen
    fun manager(granted: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    // GET on this machine; retried while the server comes up. Null while nothing answers.
    fun get(url: String, timeoutMs: Long = 60_000): Pair<Int, ByteArray>? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                // responseCode throws an IOException while nothing listens on the port, which
                // leads to a retry, while any answer ends the loop at once whatever its status.
                // For status 400 and above the body comes from errorStream, which can be null,
                // hence the empty array. With the default 60 s and 200 ms pauses, about 300
                // attempts are made.
                val code = c.responseCode
                return code to ((if (code < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
            } catch (e: IOException) {
                if (System.currentTimeMillis() > end) return null
                Thread.sleep(200)
            }
        }
    }

    // The servers that the app started: this JVM's own node and kiwix-serve child processes
    fun servers(): List<ProcessHandle> = ProcessHandle.current().descendants()
        .filter { it.info().command().orElse("").substringAfterLast('/') in setOf("node", "kiwix-serve") }
        .toList()

    /**
     * Waiting on onExit after destroy makes sure a server has released its port before the next
     * test starts another.
     */
    fun stopServers() = servers().forEach { it.destroy(); it.onExit().get() }

    // Runs block and returns the status that it asked the process to end with. The exit is stopped
    // (the JVM lives on): System.exit throws a CancellationException, which ends the click's
    // coroutine or the composition quietly; the activity is then destroyed, as the process would be,
    // before exits are let through again.
    fun exitStatusOf(activity: ActivityController<MainActivity>, block: () -> Unit): Int? {
        var asked: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) {
                asked = status
                throw CancellationException("exit $status")
            }
            // An empty checkPermission allows everything else, including removing this manager in
            // finally.
            override fun checkPermission(perm: Permission) {}
        })
        try {
            block()
        } catch (_: CancellationException) {
        } finally {
            try {
                // Runs before the manager is removed, so an exit asked for while the activity is
                // torn down is caught too. asked then holds the last status requested, or null if
                // there was none.
                activity.pause().stop().destroy()
            } catch (_: CancellationException) {
            }
            System.setSecurityManager(null)
        }
        return asked
    }

    fun start(): ActivityController<MainActivity> {
        // The executables that the app looks for under nativeLibraryDir are then taken from
        // stubs/.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(DhcpInfo())
        // setup() runs create, start, postCreate, resume and visible, so the activity's content is
        // composed before this returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}

// The tests' compose rule, with the two parts of a device's main thread that the default rule
// lacks. Effects resume on the main thread (Dispatchers.Main), as AndroidUiDispatcher resumes them on
// a device: the default resumes them on the thread that wrote the value (DataStore's, GlobalScope's),
// beside the main thread's compositions, and a stored value could then stay off the screen.
// And the main looper runs once the test and the rule are done: Robolectric empties it between
// tests, and a dispatch that Compose's AndroidUiDispatcher.Main (one per sandbox; the global
// snapshot's apply notifications run on it) had posted there would be dropped with its flag left
// set, so that it dispatched nothing more for the sandbox's later tests.
@OptIn(ExperimentalTestApi::class)
class HostComposeRule(private val rule: ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)) :
    ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() = try {
            rule.apply(base, description).evaluate()
        } finally {
            // In finally, so the main looper is drained even when the test fails.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) = try {
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    // The failure message lists every text on screen, which shows at once whether the wrong screen
    // was up.
    throw AssertionError("\"$text\" not shown in $timeout ms; shown: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }, e)
}

// A first start: the CGU screen, accepted
fun ComposeTestRule.acceptCgu() {
    waitForText("Accept")
    onNodeWithText("Accept").performClick()
    // Waiting for the menu's "Start server" shows that the acceptance was stored and read back
    // before the caller goes on.
    waitForText("Start server")
}

// Starts the app with the CGU accepted, once the shared folder shows
fun ComposeTestRule.startApp(dir: File): ActivityController<MainActivity> = AppHost.start().also {
    acceptCgu()
    waitForText("Shared folder: " + dir.absolutePath)
}

// Clickable icons without text: the top bar's menu icon, then the debug panel's close icon
fun ComposeTestRule.icons() = onAllNodes(hasClickAction() and !hasText("", substring = true) and !isToggleable())

// Starts the server from the menu; returns once http-server answers
fun ComposeTestRule.startServer(): Pair<Int, ByteArray> {
    onNodeWithText("Start server").performClick()
    waitForText("Server running")
    // !! turns a server that never answers within get's timeout into a failure right here.
    return AppHost.get("http://127.0.0.1:8080/")!!
}
