/*
 * Builds the Room database stored in the file fileserver.db, and each instance builds its own
 * database object.
 */
package org.dortanix.fileserver.room

import android.content.Context
import androidx.room.Room

// Opens the app's Room database (the visit log).
class DataBaseClient(context: Context) {
    val appDataBase: AppDataBase =
        Room.databaseBuilder(context, AppDataBase::class.java, "fileserver.db").build()
}
