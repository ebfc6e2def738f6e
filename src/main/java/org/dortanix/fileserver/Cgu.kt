/*
 * Shows the terms of use with an Accept and a Refuse button, and mirrors the stored acceptance
 * into Compose state. validateCgu keeps isCguValidated equal to the flag kept by DataStoreManager,
 * and Accept writes that flag. So the collector, not the button, updates the state that decides
 * which screen is shown.
 */
package org.dortanix.fileserver

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dortanix.fileserver.repository.DataStoreManager
import org.dortanix.fileserver.ui.theme.Blanc
import org.dortanix.fileserver.ui.theme.Bouton
import org.dortanix.fileserver.ui.theme.Rouge
import org.dortanix.fileserver.ui.theme.Vert

// The state follows the stored CGU acceptance.
suspend fun validateCgu(context: Context, isCguValidated: MutableState<Boolean>) {
    // collect does not return while the flow stays open, so the caller's coroutine waits here as
    // long as it is active and copies every value the flow emits into the state.
    DataStoreManager.isCguValidated(context).collect { isCguValidated.value = it }
}

// The CGU screen: the terms, then Accept (stored, the menu follows) or Refuse (closes the app).
@Composable
fun cguScaffoldContent(cgu: String, activity: Activity, context: Context, innerPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(innerPadding).padding(10.dp)) {
        // weight(1f) gives the text all the height left over after the button row, and the scroll
        // lets long terms fit inside that space.
        Text(cgu, Modifier.weight(1f).verticalScroll(rememberScrollState()))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Bouton(Modifier.weight(1f), "Accept", Blanc, Vert) {
                // The write is a suspend call, so it runs in the composition's scope, which is
                // cancelled once this content leaves the screen.
                scope.launch { DataStoreManager.setCguValidated(context, true) }
            }
            Bouton(Modifier.weight(1f), "Refuse", Blanc, Rouge) {
                activity.finish()
            }
        }
    }
}
