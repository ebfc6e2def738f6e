/*
 * Room DAO for Logs: it inserts rows and reads all of them, highest id first.
 */
package org.dortanix.fileserver.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogsDAO {
    @Insert
    suspend fun insert(logs: Logs)

    @Query("SELECT * FROM Logs ORDER BY id DESC")
    fun getAllLogs(): List<Logs>
}
