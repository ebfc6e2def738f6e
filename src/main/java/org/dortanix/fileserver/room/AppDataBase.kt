/*
 * Room database, schema version 1, whose single Logs table is reached through logsDao.
 */
package org.dortanix.fileserver.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Logs::class],
    version = 1,
)
abstract class AppDataBase : RoomDatabase() {
    abstract fun logsDao(): LogsDAO
}
