/*
 * Starts the app on a freshly made shared folder and checks what the server side does once the
 * user presses Start. It checks the HTTP listing and file bytes on port 8080, and Kiwix on port
 * 8081 only when a ".zim" folder holds a book. It also checks the missing-folder message, the
 * address display, the browser button and the exit status. setUp gives every test a new process
 * state and folder, and tearDown stops any server processes left running.
 */
package org.dortanix.fileserver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val compose = HostComposeRule()
    private lateinit var dir: File

    @Before fun setUp() {
        AppHost.freshProcess()
        dir = AppHost.sharedDir()
    }

    /**
     * Runs after every test, including failed ones, so no server process outlives its test.
     */
    @After fun tearDown() = AppHost.stopServers()

    private fun startApp() = compose.startApp(dir).get()

    @Test
    fun startServesTheFolderAndListsNoDotFiles() {
        File(dir, "a.txt").writeText("alpha")
        File(dir, "b.bin").writeBytes(byteArrayOf(0, 1, 2, 3))
        File(dir, ".secret").writeText("hidden")
        startApp()
        // Presses Start and returns the index response's status code and body bytes.
        val (code, index) = compose.startServer()
        assertEquals(200, code)
        val listing = String(index)
        assertTrue(listing, "a.txt" in listing && "b.bin" in listing)
        assertFalse(listing, ".secret" in listing)
        // Bytes that are not text must come back unchanged.
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), AppHost.get("http://127.0.0.1:8080/b.bin")!!.second)
    }

    @Test
    fun missingFolderIsSaidAndItsHelpShows() {
        startApp()
        dir.deleteRecursively()
        // The first "?" help button; it reports the missing folder because the folder was removed
        // after the app started.
        compose.onAllNodesWithText("?").onFirst().performClick()
        compose.onNodeWithText("Shared folder not found").assertExists()
        compose.onNodeWithText("The shared folder does not exist", substring = true).assertExists()
        compose.onNodeWithText("Shared folder not found").performClick()
        // Neither the message nor its help may have launched a server.
        assertTrue(AppHost.servers().isEmpty())
    }

    @Test
    fun startLaunchesKiwixOnTheZimFiles() {
        val zim = File(dir, ".zim").apply { mkdirs() }
        val src = File(dir.parentFile, "zimsrc").apply { mkdirs() }
        File(src, "index.html").writeText("<html><head><title>T</title></head><body>Zim article body</body></html>")
        File(src, "icon.png").writeBytes(javaClass.getResourceAsStream("/icon48.png")!!.readBytes())
        // Builds a real ZIM book with the external zimwriterfs tool, which must be on the PATH;
        // its exit code is checked before the app starts.
        val made = ProcessBuilder("zimwriterfs", "--welcome=index.html", "--illustration=icon.png",
            "--language=eng", "--title=T", "--description=D", "--creator=C", "--publisher=P", "--name=t",
            src.path, File(zim, "book.zim").path).inheritIO().start().waitFor()
        assertEquals(0, made)
        startApp()
        compose.startServer()

        // Kiwix serves the book under its file name without the ".zim" extension.
        val (code, body) = AppHost.get("http://127.0.0.1:8081/book/index.html")!!
        assertEquals(200, code)
        assertTrue("Zim article body" in String(body))
    }

    @Test
    fun withoutZimFolderKiwixIsNotLaunched() {
        // Clears the app log so the check below only sees lines from this start.
        FSLog.clearFSlog()
        startApp()
        compose.startServer()
        assertTrue(FSLog.StrLog, "Pas de répertoire Kiwix" in FSLog.StrLog)
        // Waits at most one second; null means nothing answered on port 8081.
        assertNull(AppHost.get("http://127.0.0.1:8081/", 1_000))
        // Each server process exposes its command line, and none may end in kiwix-serve.
        assertTrue(AppHost.servers().none { it.info().command().get().endsWith("kiwix-serve") })
    }

    // A device language whose digits are not Latin ones: the addresses keep theirs
    @Test @Config(qualifiers = "ar-rEG")
    fun showIpListsLocalAndWifiAddresses() {
        val app = AppHost.app
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The Wi-Fi address and the Wi-Fi transport on the active network are both set before the
        // app starts.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.2"))
        })
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        startApp()
        compose.onNodeWithText("Show IP").performClick()
        compose.onNodeWithText("On this device: 127.0.0.1:8080  or localhost:8080").assertExists()
        compose.onNodeWithText("Wifi: http://127.0.0.2:8080", substring = true).assertExists()
    }

    @Test
    fun openInBrowserShowsWhileRunningAndOpensTheServer() {
        val activity = startApp()
        // The button only appears while the server runs.
        compose.onNodeWithText("Open in browser").assertDoesNotExist()
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080"))
        // Registers an activity that answers http VIEW intents, so the button has a browser to
        // open.
        shadowOf(activity.packageManager).apply {
            val browser = ComponentName("org.browser", "org.browser.Browse")
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        }
        compose.startServer()
        compose.waitForText("Open in browser")
        // Drains the activities started so far, so the next one read is the button's.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        compose.onNodeWithText("Open in browser").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(browse.action, opened.action)
        assertEquals(browse.data, opened.data)
        // The third "?" belongs to the browser button.
        compose.onAllNodesWithText("?")[2].performClick()
        compose.onNodeWithText("Opens the shared folder in this device's browser.").assertExists()
    }

    @Test
    fun exitEndsWithStatusZero() {
        val controller = compose.startApp(dir)
        // The status is the one the app exits with while the block runs.
        val status = AppHost.exitStatusOf(controller) { compose.onNodeWithText("Exit").performClick() }
        assertEquals(0, status)
    }
}
