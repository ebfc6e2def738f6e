/*
 * Keeps four app settings (shared directory path, language, dark theme flag and CGU_VALIDATED
 * flag) in a Preferences DataStore named "settings", reached through a Context extension. Each
 * getter maps the store's data Flow to one value and falls back to a default when the key is
 * absent. Each setter suspends while writing one key in a single edit transaction, so collectors
 * of the matching getter then receive the new value.
 */
package org.dortanix.fileserver.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's preferences
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object DataStoreManager {
    // These two keys are public, so callers can read them directly from a Preferences snapshot;
    // the string keys stay private.
    val CGU_VALIDATED = booleanPreferencesKey("cgu_validated")
    val DARK_THEME_KEY = booleanPreferencesKey("dark_theme")

    // --- CLÉS DES PRÉFÉRENCES ---
    private val SHARED_REP_KEY = stringPreferencesKey("shared_rep")
    private val LANGUAGE_KEY = stringPreferencesKey("language")

    // --- FONCTIONS DE GESTION DU RÉPERTOIRE PARTAGÉ ---

    fun getSharedRep(context: Context): Flow<String> {
        // The mapped Flow re-emits on every change to the store, even to other keys, so toggling
        // the dark theme also re-emits the current path.
        return context.dataStore.data.map { preferences ->
            preferences[SHARED_REP_KEY] ?: "/sdcard/fileserverdir"
        }
    }

    suspend fun setSharedRep(context: Context, rep: String?)
    {
        Log.d("Gaston", "setSharedRep Enregistrement Rep = $rep")
        context.dataStore.edit { preferences ->
            if (rep != null) {
                preferences[SHARED_REP_KEY] = rep
            }
        }
    }

    // --- FONCTIONS DE GESTION DE LA LANGUE ---

    fun getLanguage(context: Context): Flow<String> {
        return context.dataStore.data.map { preferences ->
            preferences[LANGUAGE_KEY] ?: "en"
        }
    }

    suspend fun setLanguage(context: Context, language: String?) {
        Log.d("Gaston", "setLanguage Enregistrement langue = $language")
        context.dataStore.edit { preferences ->
            if (language != null) {
                preferences[LANGUAGE_KEY] = language
            }

        }
    }

    fun isDarkThemeActivated(context: Context): Flow<Boolean> {
        return context.dataStore.data.map { preferences ->
            preferences[DARK_THEME_KEY] ?: false
        }
    }
    suspend fun setDarkThemeActivated(context: Context, isActivated: Boolean) {
        // False is written explicitly rather than removing the key; reads give false either way.
        context.dataStore.edit { preferences ->
            preferences[DARK_THEME_KEY] = isActivated
        }
    }

    fun isCguValidated(context: Context): Flow<Boolean> {
        return context.dataStore.data.map { preferences ->
            preferences[CGU_VALIDATED] ?: false
        }
    }
    suspend fun setCguValidated(context: Context, isActivated: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[CGU_VALIDATED] = isActivated
        }
    }
}
