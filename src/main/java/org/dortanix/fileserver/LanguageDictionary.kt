package org.dortanix.fileserver

import android.util.Log

data class LanguageDictionary(
    var phrases: Map<String, Map<String, String>>
)
 {

    /**
     * Changed only by initLanguage, and only to a key already present in phrases.
     */
    var currentLanguage: String = "en" // Langue par défaut (anglais)

    fun initLanguage(lang: String) {
                if(phrases.containsKey(lang)){
            currentLanguage = lang
        } else {
Log.d("Gaston", "initLanguage : Language not found: $lang")
        }
    }
    

    fun getLocalizedString(key: String, language: String): String {
        // currentLanguage is not consulted: the lookup falls back to the "English" entry, then to
        // the literal text.
        return phrases[language]?.get(key) ?: phrases["English"]?.get(key) ?: "Key not found"
    }
        
    fun add (newphrases : Map<String, Map<String, String>>){
                val phrases = dictionaries
            // A language key already present is replaced whole, not merged key by key.
            phrases.phrases +=  newphrases

    }

    fun getLanguageList() : List<String> {
 return  phrases.keys.toList()     
    }

}
