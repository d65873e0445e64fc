/*
 * Room table row for a photo kept at a local path, with an optional remote URL.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * receptionId and workOrderId both default to empty, so a row may name either, both or neither.
 */
@Entity(tableName = "photo")
data class PhotoEntity(
    @PrimaryKey val id: String = uuid(),
    val receptionId: String = "",
    val workOrderId: String = "",
    val category: String,
    val localPath: String,
    val remoteUrl: String = "",
    val createdAt: Long = now(),
)
