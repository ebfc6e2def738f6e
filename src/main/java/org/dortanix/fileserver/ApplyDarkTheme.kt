/*
 * Saves the dark-theme flag through DataStoreManager and, at start-up, reads the stored flag back
 * into a Compose state.
 */
package org.dortanix.fileserver

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.first
import org.dortanix.fileserver.repository.DataStoreManager

suspend fun applyDarkTheme(activity: MainActivity, isActivated: Boolean) {
    DataStoreManager.setDarkThemeActivated(activity, isActivated)
}

// Start-up: loads the stored dark-theme flag into the state.
suspend fun startupEffect(activity: MainActivity, isDarkThemeActivated: MutableState<Boolean>) {
    // first() takes only the first value the stored flow emits, so later store changes do not
    // reach this state.
    isDarkThemeActivated.value = DataStoreManager.isDarkThemeActivated(activity).first()
}
