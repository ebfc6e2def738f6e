/*
 * Drives the debug dialog and the debug panel through the UI of an app whose terms are accepted.
 * It covers hiding and showing the shared folder, the log view, the panel's status lines, encoding
 * and decoding the folder's files, and the shell field. Each test starts from freshProcess with
 * the folder created, and tearDown stops the servers so the next test can bind its ports.
 */
package org.dortanix.fileserver

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.DataStoreManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DebugTest {
    @get:Rule val compose = HostComposeRule()
    private lateinit var dir: File

    @Before fun setUp() {
        AppHost.freshProcess()
        dir = AppHost.sharedDir()
    }

    @After fun tearDown() = AppHost.stopServers()

    private fun startApp() = compose.startApp(dir)

    // The latest toast, once the main looper has run what the click queued
    private fun toast(): String? {
        // Toasts are posted to the main looper, so it is drained before reading. The result stays
        // null until some toast has been shown.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun stored() = runBlocking { DataStoreManager.getSharedRep(AppHost.app).first() }

    private fun debugModeOn() {
        // Icon 0 is the menu icon: it opens the menu, the switch whose parent shows "Debug mode"
        // is toggled, and the same icon closes the menu before the test waits for the panel
        // heading.
        compose.icons()[0].performClick()
        compose.onNode(isToggleable() and hasParent(hasText("Debug mode"))).performClick()
        compose.icons()[0].performClick()
        compose.waitForText("Debug info")
    }

    @Test
    fun debugDialogHidesUnhidesRefusesWhileRunningAndShowsLog() {
        startApp()
        compose.startServer()
        compose.onNodeWithText("Debug").performClick()
        compose.onNodeWithText(dir.absolutePath).assertExists()
        compose.onNodeWithText("Masquer le dossier").performClick()
        compose.waitUntil(5_000) { toast() != null }
        // With the server running, hiding only shows a toast and the folder stays where it was.
        assertEquals("Arrêtez d'abord le serveur", toast())
        assertTrue(dir.isDirectory)

        AppHost.stopServers()
        compose.waitForText("Start server")
        // Hiding renames <parent>/fileserverdir to <parent>/.fileserverdir, stores that path and
        // puts a .nomedia file inside it.
        val hidden = File(dir.parentFile, ".fileserverdir")
        compose.onNodeWithText("Masquer le dossier").performClick()
        compose.waitUntil(5_000) { toast() == "Masqué : " + hidden.absolutePath }
        assertEquals(hidden.absolutePath, stored())
        assertFalse(dir.exists())
        assertTrue(File(hidden, ".nomedia").exists())

        compose.waitForText("Afficher le dossier")
        compose.onNodeWithText("Afficher le dossier").performClick()
        compose.waitUntil(5_000) { toast() == "Visible : " + dir.absolutePath }
        assertEquals(dir.absolutePath, stored())
        assertTrue(dir.isDirectory)
        assertFalse(hidden.exists())

        compose.onNodeWithText("Show Log").performClick()
        // The log must contain the entry for the folder the app searched, which is the visible
        // path again.
        compose.onNodeWithText("Searched REP=" + dir.absolutePath, substring = true).assertExists()
        compose.onNodeWithText("Fermer").performClick()
        compose.onNodeWithText("Fermer").assertDoesNotExist()
    }

    @Test
    fun debugPanelShowsStateTogglesHiddenAndCloses() {
        startApp()
        debugModeOn()
        compose.onNodeWithText("Shared dir : " + dir.absolutePath).assertExists()
        compose.onNodeWithText("Is .nomedia - ").assertExists()
        compose.onNodeWithText("Battery: Optimized").assertExists()
        compose.onNodeWithText("Nativlib=" + File("stubs").absolutePath).assertExists()
        compose.onNodeWithText("HotSpot enabled :", substring = true).assertExists()
        compose.onNodeWithText("Wifi enabled :", substring = true).assertExists()
        // Both commands must have run on the host and exited with code 0.
        compose.onNodeWithText("uname -a :\nCode = 0", substring = true).assertExists()
        compose.onNodeWithText("ps -ef :\nCode = 0", substring = true).assertExists()

        compose.onNodeWithText("Is visible").assertExists()
        compose.onNodeWithText("Hide").performScrollTo().performClick()
        compose.waitForText("Is hidden")
        assertTrue(File(dir.parentFile, ".fileserverdir").isDirectory)
        compose.onNodeWithText("Unhide").performScrollTo().performClick()
        compose.waitForText("Is visible")
        assertTrue(dir.isDirectory)

        // Icon 1 is the panel's close icon.
        compose.icons()[1].performClick()
        compose.onNodeWithText("Debug info").assertDoesNotExist()
    }

    @Test
    fun fsxEncodesAndDecodesTheFolder() {
        val a = File(dir, "a.txt").apply { writeText("alpha") }
        // 3000 bytes following (i * 7) cut to a byte: 0, 7, 14, and so on, until at i = 37 the
        // value 259 wraps to 3. Decoding must bring back exactly these bytes.
        val b = File(dir, "b.bin").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val bytes = b.readBytes()
        startApp()
        debugModeOn()
        compose.waitForText("Contents: Not encoded (2 files)", 60_000)

        compose.onNodeWithText("Encode").performScrollTo().performClick()
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        compose.waitForText("Contents: Encoded (2 files)", 30_000)
        // Encoding must change both files on disk.
        assertFalse(bytes.contentEquals(b.readBytes()))
        assertTrue("alpha" != a.readText())

        compose.onNodeWithText("Decode").performScrollTo().performClick()
        compose.onNodeWithText("Confirm").performScrollTo().performClick()
        compose.waitForText("Contents: Not encoded (2 files)", 30_000)
        assertArrayEquals(bytes, b.readBytes())
        assertEquals("alpha", a.readText())
    }

    @Test
    fun fsxRefusesWhileTheServerRuns() {
        File(dir, "a.txt").writeText("alpha")
        startApp()
        compose.startServer()
        debugModeOn()
        compose.waitForText("Contents: Not encoded (1 files)", 60_000)
        compose.onNodeWithText("Encode").performScrollTo().performClick()
        // While the server runs, Encode shows only a refusal: no Confirm step appears and the file
        // keeps its text.
        compose.onNodeWithText("Stop the server first").assertExists()
        compose.onNodeWithText("Confirm").assertDoesNotExist()
        assertEquals("alpha", File(dir, "a.txt").readText())
    }

    @Test
    fun fsxEmptyFolderOffersNoButton() {
        startApp()
        debugModeOn()
        // Nothing is written to the folder in this test, so the panel reports it as empty and
        // offers neither action.
        compose.waitForText("Contents: Empty", 60_000)
        compose.onNodeWithText("Encode").assertDoesNotExist()
        compose.onNodeWithText("Decode").assertDoesNotExist()
    }

    @Test
    fun shellCommandShowsItsOutputOrWhyItCannotRun() {
        startApp()
        debugModeOn()
        val field = compose.onNode(hasSetTextAction())
        field.performScrollTo().performTextInput("echo hi")
        compose.onNodeWithContentDescription("Send").performScrollTo().performClick()
        // The result shows the exit code, a newline, then the command's output.
        compose.waitForText("Code = 0\nhi")

        field.performTextClearance()
        field.performScrollTo().performTextInput("no-such-command-here")
        compose.onNodeWithContentDescription("Send").performScrollTo().performClick()
        compose.waitForText("Cannot execute command : no-such-command-here")

        // A slow command leaves the screen free, and its result comes when it ends
        field.performTextClearance()
        field.performScrollTo().performTextInput("sleep 4")
        val clicked = System.currentTimeMillis()
        compose.onNodeWithContentDescription("Send").performScrollTo().performClick()
        compose.waitForIdle()
        // The click returns in under 3 s while the command takes 4 s, which shows the command runs
        // off the main thread.
        assertTrue(System.currentTimeMillis() - clicked < 3_000)
        // sleep prints nothing, so its result is exactly "Code = 0". The default exact match keeps
        // it apart from earlier results that also had output.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Code = 0").fetchSemanticsNodes().isNotEmpty() }

        // More than a pipe's buffer on stderr before stdout ends
        field.performTextClearance()
        // 70000 bytes is more than a 64 KiB pipe buffer, so draining stdout before stderr would
        // stall while node waits on its stderr write. The expected text is all of stderr, a
        // newline, then stdout.
        field.performScrollTo().performTextInput("node -e process.stderr.write('e'.repeat(70000));console.log('out')")
        compose.onNodeWithContentDescription("Send").performScrollTo().performClick()
        compose.waitForText("e".repeat(70000) + "\nout")
    }
}
