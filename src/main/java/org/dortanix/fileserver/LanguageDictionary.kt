/*
 * Keeps the app's translated phrases as a map from language key to a map of phrase keys to text,
 * and looks up strings with a fallback. When first read, every root asset named lang_*.json is
 * parsed with Gson and merged into one map that seeds the shared dictionaries instance.
 * addCustomLanguages later merges lang_*.json files from the .config folder under getRep() into
 * that same instance. A later file replaces an earlier entry for the same language key whole, not
 * phrase by phrase. StaticVars.appContext must be set before these top-level values are first
 * read.
 */
package org.dortanix.fileserver

import android.content.res.AssetManager
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.dortanix.fileserver.repository.DataStoreManager

data class LanguageDictionary(
    var phrases: Map<String, Map<String, String>>
)
 {

    var currentLanguage: String = "en" // Langue par défaut (anglais)

    fun initLanguage(lang: String) {
                // Only an already loaded language is accepted; otherwise currentLanguage stays
                // unchanged.
                if(phrases.containsKey(lang)){
            currentLanguage = lang
        } else {
Log.d("Gaston", "initLanguage : Language not found: $lang")
        }
    }
    

    fun getLocalizedString(key: String, language: String): String {
        // The fallback is the "English" key, not currentLanguage or "en": a key missing in
        // "Français" returns the English text, and "Key not found" appears only if English lacks
        // it too.
        return phrases[language]?.get(key) ?: phrases["English"]?.get(key) ?: "Key not found"
    }
        
    fun add (newphrases : Map<String, Map<String, String>>){
            // This writes to the shared top-level instance, not to this one, and assigns it a
            // newly merged map.
            dictionaries.phrases +=  newphrases

    }

    fun getLanguageList() : List<String> {
 return  phrases.keys.toList()     
    }

}

val jsdictionaries: Map<String, Map<String, String>> = loadDictionariesFromAssets()

val dictionaries = LanguageDictionary(
    phrases = jsdictionaries
)

@Composable
fun getLangue(): String {

    val context = LocalContext.current
    // This emits "en" until the stored value arrives, so the first composition uses "en".
    val lanState  = DataStoreManager.getLanguage(context).collectAsState(initial = "en")
    
    return lanState.value

}

@Composable
fun addCustomLanguages() {
// ajouter les fichiers de langue répertoire .config de la clé ajoutée lang_langue.json

    val configDir = File(getRep() + "/.config")
    if (configDir.exists() && configDir.isDirectory) {

        Log.d("Gaston", "Répertoire config présent")

    } 
    else return

    // listFiles returns null when the folder cannot be read.
    if (configDir.listFiles() == null) return
    
    val files = configDir.listFiles()
    val fichiersJSON = files.filter { it.isFile && it.name.startsWith("lang_") && it.name.endsWith(".json") }
    // The name is cut to its middle part, so "lang_de.json" gives "de". It is only logged, because
    // the language keys come from inside the JSON.
    val goodLang = fichiersJSON.map { it to it.name.substring(5, it.name.length - 5) }
    for ((fichier, partieCentrale) in goodLang) {
        Log.d("Gaston", "Fichier langue: ${fichier.name}, Partie *: $partieCentrale")
    // A file that cannot be read or parsed is skipped, and the other languages stay.
    try {
val fichier2Texte = fichier.readText()
// le convertir en json
// Créer une instance de Gson
       val gson = Gson()

    // Convertir la chaîne JSON en Map<String, Map<String, String>>
       val dict = gson.fromJson(fichier2Texte, Map::class.java) as Map<String, Map<String, String>>
       dictionaries.add(dict)
    } catch (e: Exception) {
        Log.e("Gaston", "Fichier langue illisible : ${fichier.name}", e)
    }

}



    
}

@Throws(IOException::class)
fun loadDictionariesFromJson(fileName: String): Map<String, Map<String, String>> {

    val context = StaticVars.appContext

    // Lire le contenu du fichier JSON depuis les assets
    val assetManager: AssetManager = context.assets
    // An IOException from open or read goes to the caller.
    val inputStream: InputStream = assetManager.open(fileName)
    val jsonString = inputStream.bufferedReader().use { it.readText() }

    // Convertir le JSON en Map
    val gson = Gson()
    val type = object : TypeToken<Map<String, Map<String, String>>>() {}.type
    return gson.fromJson(jsonString, type)
}




fun loadDictionariesFromAssets(): Map<String, Map<String, String>> {
    val context = StaticVars.appContext
    val allLanguages = mutableMapOf<String, Map<String, String>>()

    try {
 
            // Only the asset root is listed, so files in subfolders are not loaded.
            val assetFiles = context.assets.list("")
            ?.filter { it.startsWith("lang_") && it.endsWith(".json") } 
            ?: emptyList()

    val gson = Gson()
        val typeToken = object : TypeToken<Map<String, Map<String, String>>>() {}.type

        for (fileName in assetFiles) {
            context.assets.open(fileName).use { inputStream ->
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                val dictionaries: Map<String, Map<String, String>> = gson.fromJson(jsonString, typeToken)
                // If two assets define the same language, the one listed later wins.
                allLanguages.putAll(dictionaries)
            }
        }
    } catch (e: IOException) {
        Log.e("Gaston", "Error loading dictionaries from assets", e)
    }

    // After an IOException, the languages merged so far are still returned.
    return allLanguages
}
