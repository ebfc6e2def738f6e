/*
 * Holds the log list for a Compose UI. Loading reads every row of the Logs table on the IO
 * dispatcher and publishes it, highest id first, through observable state. The list loads once at
 * construction and again on each getLogs call. Inserts do not refresh it by themselves, so callers
 * reload after adding.
 */
package org.dortanix.fileserver.room

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListLogsViewModel(val client: DataBaseClient) :
    ViewModel() {

    val _logs = mutableStateOf<List<Logs>>(emptyList())
    val logs: State<List<Logs>> = _logs

    init {
        viewModelScope.launch {
            loadLogs()
        }
    }

    private suspend fun loadLogs() {
        withContext(Dispatchers.IO) {
            val logsFromBD = client.appDataBase.logsDao().getAllLogs()
            _logs.value = logsFromBD
        }
    }

    fun getLogs() {
        viewModelScope.launch {
            loadLogs()
        }
    }

    /**
     * Suspending variant: it returns only after the row is written, so a getLogs started
     * afterwards sees it.
     */
    suspend fun insert(log: Logs) {
        withContext(Dispatchers.IO) {
            client.appDataBase.logsDao().insert(log)
        }
    }

    fun add(log: Logs) {
        viewModelScope.launch {
            client.appDataBase.logsDao().insert(log)
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(
                modelClass: Class<T>, extras: CreationExtras,
            ): T {
                // The factory needs the Application from CreationExtras; checkNotNull throws
                // IllegalStateException when the provider supplied none.
                val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                val client = DataBaseClient(application.applicationContext)
                @Suppress("UNCHECKED_CAST")
                return ListLogsViewModel(client = client) as T
            }
        }
    }
}
