/*
 * Builds the Scaffold body as a lambda that receives the Scaffold's padding. The file server fills
 * the space, and while debug mode is on the debug panel shares it. Both toggles write to
 * MutableStates the caller owns, so the dark-theme and debug flags outlive the recompositions of
 * this lambda.
 */
package org.dortanix.fileserver

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

// The Scaffold content of OnCreateContent: the file server, and the debug panel while debug mode
// is on.
fun OnScaffoldContent(
    owner: MainActivity,
    activity: MainActivity,
    debugMod: MutableState<Boolean>,
    isDarkThemeActivated: MutableState<Boolean>
): @Composable (PaddingValues) -> Unit = { innerPadding ->
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(innerPadding)) {
        // Both children carry weight(1f): with the panel shown each gets half the height, and
        // without it the server takes all of it.
        Box(Modifier.weight(1f)) {
            owner.FileServer(
                isDarkThemeActivated = isDarkThemeActivated.value,
                onDarkThemeToggle = {
                    isDarkThemeActivated.value = it
                    scope.launch { applyDarkTheme(activity, it) }
                },
                debugMod = debugMod.value,
                debugModToggle = { debugMod.value = it },
            )
        }
        if (debugMod.value) {
            Column(Modifier.weight(1f)) {
                DebugModContent({ debugMod.value = false }, getRep(), LocalContext.current, scope)
            }
        }
    }
}
