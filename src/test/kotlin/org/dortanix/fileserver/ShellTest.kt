/*
 * Checks the app shell around the server: terms of use, language menu, dark theme, About dialogs,
 * file-access settings and changing the shared folder. Each test starts from a fresh process with
 * a shared folder, and several destroy the first activity and start a second to prove that a
 * choice stored in DataStore survives. Native graphics mode lets the drawn window be read pixel by
 * pixel, so the theme is judged by real luminance. Started activities are drained through the
 * shadow before each action, so only intents caused by that action are inspected.
 */
package org.dortanix.fileserver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.DataStoreManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    @get:Rule val compose = HostComposeRule()
    private lateinit var dir: File

    @Before fun setUp() {
        AppHost.freshProcess()
        dir = AppHost.sharedDir()
    }

    /**
     * The first icon opens the top menu holding languages, dark mode and Logs.
     */
    private fun openTopMenu() = compose.icons()[0].performClick()

    // The activities started since the last call
    private fun started(activity: Activity): List<Intent> {
        // Waits first, so that activities started by pending UI work are already queued.
        compose.waitForIdle()
        // Reading the queue empties it, so a second call returns only later starts.
        return generateSequence { shadowOf(activity).nextStartedActivity }.toList()
    }

    // Luminance of the screen's background, low on the left edge
    private fun background(activity: Activity): Float {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples two pixels in from the left edge at 17/20 of the height; for a height of 2000
        // that is row 1700.
        return Color(bitmap.getPixel(2, view.height * 17 / 20)).luminance()
    }

    @Test
    fun cguShowsTermsAcceptIsStoredAndNextStartSkipsIt() {
        val first = AppHost.start()
        compose.waitForText("Accept")
        compose.onNodeWithText("Terms of use", substring = true).assertExists()
        compose.onNodeWithText("Start server").assertDoesNotExist()
        compose.onNodeWithText("Accept").performClick()
        compose.waitForText("Start server")
        // Accepting stores the validation flag, which the second start below reads to skip the
        // terms.
        assertTrue(runBlocking { DataStoreManager.isCguValidated(AppHost.app).first() })
        first.pause().stop().destroy()

        AppHost.start()
        compose.waitForText("Start server")
        compose.onNodeWithText("Accept").assertDoesNotExist()
    }

    @Test
    fun refusingCguClosesTheActivity() {
        val activity = AppHost.start().get()
        compose.waitForText("Refuse")
        compose.onNodeWithText("Refuse").performClick()
        // Refusing finishes the activity; no other screen follows.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun languageMenuListsCustomLanguagesStoresTheChoiceAndFallsBackToEnglish() {
        File(dir, ".config").mkdirs()
        File(dir, ".config/lang_fr.json").writeText("""{"Français": {"DICO_menu_start": "Démarrer"}}""")
        // Deliberately broken JSON: the menu must still open and list the other languages.
        File(dir, ".config/lang_xx.json").writeText("""{"Broken": """)
        AppHost.start()
        compose.acceptCgu()
        openTopMenu()
        compose.onNodeWithText("English").assertExists()
        compose.onNodeWithText("Français").performClick()
        // The custom French file renames only the start button.
        compose.waitForText("Démarrer")
        assertEquals("Français", runBlocking { DataStoreManager.getLanguage(AppHost.app).first() })
        // Keys missing from the French file fall back to English.
        compose.onNodeWithText("Show IP").assertExists()
    }

    @Test
    fun darkThemeSwitchAppliesAndPersists() {
        val first = AppHost.start()
        compose.acceptCgu()
        // Above 0.5 counts as the light theme, below 0.2 as the dark one.
        assertTrue(background(first.get()) > 0.5f)
        openTopMenu()
        // Picks the switch whose parent row carries the "Dark mode" text.
        compose.onNode(isToggleable() and hasParent(hasText("Dark mode"))).performClick()
        openTopMenu()
        // Polls DataStore for up to five seconds until the choice is stored.
        compose.waitUntil(5_000) { runBlocking { DataStoreManager.isDarkThemeActivated(AppHost.app).first() } }
        assertTrue(background(first.get()) < 0.2f)
        first.pause().stop().destroy()

        val second = AppHost.start().get()
        compose.waitForText("Start server")
        // Polled rather than checked once, since the stored theme only has to apply within five
        // seconds.
        compose.waitUntil(5_000) { background(second) < 0.2f }
    }

    @Test
    fun aboutShowsVersionLicencesAndAcknowledgements() {
        AppHost.start()
        compose.acceptCgu()
        compose.onNodeWithText("About").performScrollTo().performClick()
        compose.onNodeWithText("Version 1.0").assertExists()
        compose.onNodeWithText("FileServer shares a folder", substring = true).assertExists()
        compose.onNodeWithText("Licences").performScrollTo().performClick()
        compose.onNodeWithText("http-server 14.1.1 - MIT License", substring = true).assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("http-server 14.1.1", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Acknowledgements").performScrollTo().performClick()
        compose.onNodeWithText("Many thanks", substring = true).assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Many thanks", substring = true).assertDoesNotExist()
    }

    @Test
    fun grantAccessOpensAllFilesSettingsUntilTheAppIsManager() {
        val first = AppHost.start()
        val activity = first.get()
        compose.acceptCgu()
        // Drops the intents from startup, so the list below holds only what the button started.
        started(activity)
        compose.onNodeWithText("Grant file access").performScrollTo().performClick()
        val asked = started(activity)
        val allFiles = asked.single { it.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION }
        // The all-files settings screen is aimed at this app's own package.
        assertEquals(Uri.fromParts("package", activity.packageName, null), allFiles.data)
        assertTrue(asked.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        first.pause().stop().destroy()

        // Once the app is marked as file manager, the button is no longer offered.
        AppHost.manager(true)
        AppHost.start()
        compose.waitForText("Start server")
        compose.onNodeWithText("Grant file access").assertDoesNotExist()
    }

    @Test
    fun changeFolderStoresThePickedPathAndRestarts() {
        val controller = AppHost.start()
        val activity = controller.get()
        compose.acceptCgu()
        started(activity)
        compose.onNodeWithText("Change folder").performScrollTo().performClick()
        // The folder picker is started for a result, so it is read from a separate queue.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary:Docs")
        val status = AppHost.exitStatusOf(controller) {
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
            // Idling the main looper and advancing five frames lets the app handle the result and
            // exit inside the block.
            shadowOf(Looper.getMainLooper()).idle()
            repeat(5) { compose.mainClock.advanceTimeByFrame() }
        }
        assertEquals(0, status)
        // The "primary:Docs" tree is stored as "/sdcard/Docs".
        assertEquals("/sdcard/Docs", runBlocking { DataStoreManager.getSharedRep(activity).first() })
        val restart = generateSequence { shadowOf(activity).nextStartedActivity }
            .single { it.component?.className == MainActivity::class.java.name }
        // Masking keeps only the two flags, so other flags on the restart intent do not matter;
        // both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun pickedTreesMapToPaths() {
        // A "primary" volume maps under /sdcard; another volume id maps under /storage/<id>; a
        // tree from another provider gives null.
        assertEquals("/sdcard/Docs", getPathFromUri(Uri.parse("content://com.android.externalstorage.documents/tree/primary:Docs")))
        assertEquals("/storage/1A2B-3C4D/Films", getPathFromUri(Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D:Films")))
        assertNull(getPathFromUri(Uri.parse("content://com.android.providers.downloads.documents/tree/downloads")))
    }
}
