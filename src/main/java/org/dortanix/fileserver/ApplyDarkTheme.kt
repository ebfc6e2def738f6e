package org.dortanix.fileserver

import org.dortanix.fileserver.repository.DataStoreManager

/**
 * Suspending, so callers must run it inside a coroutine scope.
 */
suspend fun applyDarkTheme(activity: MainActivity, isActivated: Boolean) {
    DataStoreManager.setDarkThemeActivated(activity, isActivated)
}
