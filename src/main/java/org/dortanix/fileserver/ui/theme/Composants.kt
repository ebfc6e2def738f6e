/*
 * Composables for the app's header: a logo-and-title row, a top app bar and two fixed heading
 * styles. TopBar shows a back arrow only when there is an earlier back stack entry. Its overflow
 * menu offers language choice, dark-mode and debug switches, and a link to the "logs" route. It
 * keeps only the menu's open flag and the shown language in its own state. Theme and debug values
 * arrive as parameters and changes leave through the callbacks, so the caller owns that state.
 * Picking a language persists it through DataStoreManager in a background coroutine and then calls
 * dictionaries.initLanguage.
 */
package org.dortanix.fileserver.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.dortanix.fileserver.R
import org.dortanix.fileserver.addCustomLanguages
import org.dortanix.fileserver.dictionaries
import org.dortanix.fileserver.getLangue
import org.dortanix.fileserver.repository.DataStoreManager

@Composable
fun Titre(modifier: Modifier = Modifier) {
    /***************Gestion des Strings***********************************/
    val context          = LocalContext.current
    // The title comes from the app's string resources, not from the dictionaries that the language
    // menu switches.
    val titre             = context.getString(R.string.titre)
    Box(
    modifier = Modifier
    .fillMaxSize()
    .wrapContentSize(Alignment.Center),
    contentAlignment = Alignment.TopStart
    ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // The 42 dp logo and the 42 sp text keep the image and the title at about the same height in
    // the bar.
    Image(
    painter = painterResource(id = R.drawable.dortanix48),
    contentDescription = "dortanix",
    modifier = Modifier.size(42.dp) // Taille de l'image
    )
    Spacer(modifier = Modifier.width(8.dp)) // Espacement entre l'image et le texte
    Text(
    text = titre,
    color = MaterialTheme.colorScheme.tertiary,
    fontSize = 42.sp,
    // Ajuste la taille du texte selon tes besoins
    )
    }
    }
}
// Barre supérieure -----------------------------------------------------------------------------
@Composable
fun TopBar(navController: NavHostController, isDarkThemeActivated:Boolean, onDarkThemeToggle: (Boolean) -> Unit,                                       debugMod: Boolean, debugModToggle: (Boolean) -> Unit)   {

    // rememberSaveable keeps the menu's open or closed state across configuration changes such as
    // rotation.
    val expandedState                    = rememberSaveable { mutableStateOf(false) }
    val languages                       = dictionaries.getLanguageList()
    val context                         = LocalContext.current
    // languages[0] is only the initial value, and it needs a non-empty language list or this line
    // throws.
    val selectedLanguage = rememberSaveable { mutableStateOf(languages[0])}
    // Overwritten on every recomposition, so the radio selection shown follows getLangue() rather
    // than the remembered value.
    selectedLanguage.value = getLangue()
    // Runs on each recomposition, after the language list above has already been read.
    addCustomLanguages()
    // Read in the back arrow's slot, so that it follows navigation
    val currentEntry = navController.currentBackStackEntryAsState()
    TopAppBar(
    title            = { Titre() },
    navigationIcon   = {
    if (currentEntry.value != null && navController.previousBackStackEntry != null) {
    // When previousBackStackEntry is null, as on the start destination, no arrow is drawn;
    // otherwise a tap pops back to that entry.
    IconButton(onClick = { navController.popBackStack() }) {
    Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Retour"                 )           } }                       },
    actions =   {
    Icon(
    imageVector = Icons.Default.Menu,
    contentDescription = null,
    modifier = Modifier.clickable
    {
    // Toggling means a second tap on the menu icon closes the open menu; onDismissRequest below
    // covers taps outside it.
    expandedState.value = !expandedState.value
    }                        )
    DropdownMenu(
    expanded = expandedState.value,
    onDismissRequest = {
    expandedState.value = false
    }
    )
    {
    // Affichage des langues---------------------------------------------------------
    languages.forEach { language ->                               // Boucle sur les langues disponibles
    Row(                                                       // Conteneur horizontal
    modifier = Modifier
    .fillMaxWidth()
    .selectable(                                           // Toute la ligne sélectionne la langue
    selected = (language == selectedLanguage.value),
    onClick = {
    selectedLanguage.value = language
    GlobalScope.launch {
    // GlobalScope is not tied to this composable, so the write keeps running if TopBar leaves
    // composition. initLanguage below runs at once without waiting for it.
    DataStoreManager.setLanguage(context,language)
    }
    dictionaries.initLanguage(language)
    }
    )
    .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically) {      // Aligne l'élément au centre verticalement
    // The row's selectable and this radio button repeat the same three steps, so a change to one
    // must be copied to the other.
    RadioButton(                                           // Bouton radio pour sélectionner la langue
    selected = (language == selectedLanguage.value),   // Indique si cette langue est sélectionnée
    onClick = {                                        // Action lorsqu'on clique sur la langue
    selectedLanguage.value = language               // Met à jour la langue sélectionnée
    GlobalScope.launch {                         // Lancer une coroutine dans la portée mondiale
    DataStoreManager.setLanguage(context,language)  // Sauvegarde la langue dans le DataStore
    }
    dictionaries.initLanguage(language)               // Initialise la langue dans le Dictionary
    }
    )
    Text(
    text = language,                                         // Affiche le nom de la langue
    modifier = Modifier.padding(start = 16.dp)               // Ajoute une marge à gauche
    )
    }
    }

    // onClick is empty, so tapping the label does nothing; only the Switch changes the theme, and
    // the menu stays open.
    DropdownMenuItem(
    text        = { DarkMod() },
    onClick     = {

    },
    trailingIcon = {
    Switch(
    checked = isDarkThemeActivated,
    onCheckedChange = onDarkThemeToggle
    )
    }
    )
        // The menu is closed before navigating, and "logs" must be a route registered in the
        // NavHost's graph.
        DropdownMenuItem(
            text        = { Text("Logs") },
            onClick     = {
                expandedState.value = false
                navController.navigate("logs")
            }
        )
        // As with dark mode, only the Switch acts; debugModToggle receives the new checked value.
        DropdownMenuItem(
            text        = { DebugMode() },
            onClick     = {

            },
            trailingIcon = {
                Switch(
                    checked = debugMod,
                    onCheckedChange = debugModToggle
                )
            }
        )
    }        },
    )
}
// ------------------------------------------------------------------------------------------------
// Affichage titre 1 (centré, bordure rectangulaire)
@Composable
fun Affiche_t1(titre: String) {
    // The border is applied before the padding, so the green frame sits at the outer edge with the
    // 10 dp padding inside it.
    Text(
    text      = titre,
    modifier  = Modifier
    .border(2.dp, Color.Green)
    .fillMaxWidth()
    .padding(10.dp),
    color      = Color.Blue,
    fontSize   = 20.sp,
    fontWeight = FontWeight.Bold,
    textAlign  = TextAlign.Center,
    )
}
// Affichage titre 2 (justifié à gauche)
@Composable
fun Affiche_t2(titre: String) {
    // Same blue bold text as Affiche_t1, but smaller, left aligned and with no border.
    Text(
    text      = titre,
    modifier  = Modifier
    .fillMaxWidth()
    .padding(10.dp),
    color      = Color.Blue,
    fontSize   = 15.sp,
    fontWeight = FontWeight.Bold,
    textAlign  = TextAlign.Left,

    )
}

// Labels of the top bar menu's two switches
@Composable
fun DarkMod() {
    // Fixed English text, not read from string resources or the language dictionaries, so it stays
    // the same after a language change.
    Text("Dark mode")
}

@Composable
fun DebugMode() {
    // Like DarkMod, fixed English text that does not follow the selected language.
    Text("Debug mode")
}
