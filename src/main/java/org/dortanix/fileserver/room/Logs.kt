/*
 * Room entity for one Logs row; an id of 0 lets Room assign the key on insert.
 */
package org.dortanix.fileserver.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Logs(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    @ColumnInfo var date: String,
    @ColumnInfo val action: String,
)
