/*
 * Builds the activity's top-level Compose content: a full-size Scaffold whose body is
 * OnScaffoldContent, which receives the same activity and shared states.
 */
package org.dortanix.fileserver

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OnCreateContent(
    private val owner: MainActivity,
    private val activity: MainActivity,
    private val debugMod: MutableState<Boolean>,
    private val isDarkThemeActivated: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 18.dp),
            content = OnScaffoldContent(
                owner,
                activity,
                debugMod,
                isDarkThemeActivated
            )
        )
    }
}
