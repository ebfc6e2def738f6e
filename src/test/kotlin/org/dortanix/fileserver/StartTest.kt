/*
 * Checks the first start after accepting the terms: the app asks for storage permission, opens the
 * all-files and battery settings, and stores the shared folder it finds. The folder, which gets a
 * ".nomedia" file, must equal the one AppHost made. The main menu must then show all its buttons
 * and the folder path.
 */
package org.dortanix.fileserver

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.DataStoreManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = HostComposeRule()

    @Test
    fun startAsksPermissionsFindsSharedFolderAndShowsMenu() {
        AppHost.freshProcess()
        val dir = AppHost.sharedDir()
        val activity = AppHost.start().get()
        compose.acceptCgu()

        val shadow = shadowOf(activity)
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        val started = generateSequence { shadow.nextStartedActivity }.map(Intent::getAction).toList()
        assertTrue(started.toString(), Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION in started)
        assertTrue(started.toString(), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started)

        // The search runs in the background, so the stored path is polled for up to 15 seconds.
        compose.waitUntil(15_000) { runBlocking { DataStoreManager.getSharedRep(activity).first() } == dir.absolutePath }
        assertTrue(File(dir, ".nomedia").exists())
        for (button in listOf("Start server", "Show IP", "Exit", "Change folder", "Debug", "About")) {
            compose.onNodeWithText(button).assertExists()
        }
        // The path must be visible, not merely present in the tree.
        compose.onNodeWithText("Shared folder: " + dir.absolutePath).assertIsDisplayed()
    }
}
