package org.dortanix.fileserver

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.repository.dataStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

// The host's part for the tests: what a device gives the app (its extracted native libraries,
// a fresh process, the user's storage).
object AppHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    // The user's shared folder, <external storage>/fileserverdir
    fun sharedDir(): File = File(Environment.getExternalStorageDirectory(), "fileserverdir").apply { mkdirs() }

    // A fresh process: no stored preferences, no server flag (the sandbox keeps statics between tests)
    fun freshProcess() {
        runBlocking { app.dataStore.edit { it.clear() } }
        StaticVars.isRunning = false
    }

    fun start(): ActivityController<MainActivity> {
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        ShadowEnvironment.addExternalDir("emulated")
        // A new install: all-files access not granted yet
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) = waitUntil(timeout) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

// A first start: the CGU screen, accepted
fun ComposeTestRule.acceptCgu() {
    waitForText("Accept")
    onNodeWithText("Accept").performClick()
    waitForText("Start server")
}
