/*
 * Drives the app through Robolectric and Compose to check that the log screen matches the stored
 * log table across two starts. A fresh process with a shared folder starts the activity, the terms
 * are accepted, and openLogs reaches the screen through the first top icon. The screen's text rows
 * are then compared with the DAO rows, which are read on the IO dispatcher. The first activity is
 * destroyed before the second start, so the second listing carries rows from both runs.
 */
package org.dortanix.fileserver

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.dortanix.fileserver.room.DataBaseClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogsTest {
    @get:Rule val compose = HostComposeRule()

    private fun openLogs() {
        compose.icons()[0].performClick()
        compose.onNodeWithText("Logs").performClick()
        // The screen counts as loaded once a "Mainenu" row is on it, so every caller needs at
        // least one such row stored.
        compose.waitForText("Mainenu")
    }

    // The log rows shown, in screen order, and the rows of the database, in the DAO's order (newest
    // first). The screen holds the rows loaded when it opened: a row added since is only stored.
    private fun shown() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        .filter { it == "Mainenu" || it == "ShowLogs" }
    private fun stored() = runBlocking(Dispatchers.IO) { DataBaseClient(AppHost.app).appDataBase.logsDao().getAllLogs() }

    @Test
    fun logsScreenListsTheRecordedVisitsAcrossStarts() {
        AppHost.freshProcess()
        AppHost.sharedDir()
        val first = AppHost.start()
        compose.acceptCgu()
        openLogs()
        val rows = stored()
        // Checks the DAO order: the list must already equal itself sorted by descending id.
        assertEquals(rows.sortedByDescending { it.id }, rows)
        // The screen's rows must equal the tail of the stored list in the same order: with stored
        // actions [ShowLogs, Mainenu, Mainenu] and two rows shown, the screen must read Mainenu,
        // Mainenu.
        assertEquals(rows.map { it.action }.takeLast(shown().size), shown())
        // The last stored row's date must be printed somewhere on the screen.
        assertTrue(compose.onAllNodesWithText(rows.last().date).fetchSemanticsNodes().isNotEmpty())
        // The back button leaves the log screen; its rows must be gone once the main menu is back.
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Start server")
        compose.onNodeWithText("Mainenu").assertDoesNotExist()
        first.pause().stop().destroy()

        AppHost.start()
        compose.waitForText("Start server")
        openLogs()
        val again = shown()
        // After the restart, a ShowLogs row is listed after the first Mainenu row.
        assertTrue(again.toString(), "ShowLogs" in again && again.indexOf("Mainenu") < again.lastIndexOf("ShowLogs"))
        assertEquals(stored().map { it.action }.takeLast(again.size), again)
    }
}
