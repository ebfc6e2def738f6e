/*
 * Holds process-wide flags and settings in one object: root status, the port, the language, the
 * shared folder, the application context, and a running flag backed by Compose state.
 * launchFileServer fills in the folder and the language from stored preferences. initialize must
 * run before appContext is read, or the lateinit access throws.
 */
package org.dortanix.fileserver

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.first
import org.dortanix.fileserver.repository.DataStoreManager

object StaticVars {
    private var isNodeRunning = false
    private var isKiwixRunning = false
    var isRooted = false
    var isRootAcquired = false
    var port: String = "8080"
    var language: String = "English"
    var sharedDirectory: String = ""
    
    /**
     * Only this flag is Compose state, so readers recompose when isRunning changes it. The
     * other flags are plain fields.
     */
    private val runningState: MutableState<Boolean> = mutableStateOf(false)
    
    lateinit var appContext: Context
        private set

    /**
     * Returns the state object itself, so composables that read its value recompose on change, and
     * the property below reads and writes the same value. The JvmName annotations stop its
     * accessors from clashing with this function on the JVM.
     */
    fun isRunning() = runningState
    var isRunning: Boolean
        @JvmName("getIsRunning") get() = runningState.value
        @JvmName("setIsRunning") set(isNd) { runningState.value = isNd }

    fun getIsRooted() = isRooted
    fun setIsRooted(isRooted: Boolean) {
        this.isRooted = isRooted
    }

    fun getIsRootAcquired() = isRootAcquired
    fun setIsRootAcquired(isRootAcquired: Boolean) {
        this.isRootAcquired = isRootAcquired
    }

    fun getIsNodeRunning() = isNodeRunning
    fun setIsNodeRunning(isNd: Boolean) {
        isNodeRunning = isNd
    }

    fun getIsKiwixRunning() = isKiwixRunning
    fun setIsKiwixRunning(isKw: Boolean) {
        isKiwixRunning = isKw
    }

    fun initialize(context: Context) {
        // Only the application context is kept, so the object does not hold on to an activity.
        appContext = context.applicationContext
    }

}

// First start-up effect of FileServer: the stored shared folder and language.
suspend fun launchFileServer(context: Context) {
    // Each call suspends until its flow emits once and takes only that first value, and the folder
    // is read before the language.
    StaticVars.sharedDirectory = DataStoreManager.getSharedRep(context).first()
    StaticVars.language = DataStoreManager.getLanguage(context).first()
}
