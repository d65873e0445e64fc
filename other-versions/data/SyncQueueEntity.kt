/*
 * Room row in table sync_queue recording one queued change: entity type and id, operation (default
 * UPSERT), payload text and attempt count.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey val id: String = uuid(),
    val entityType: String,
    val entityId: String,
    val operation: String = "UPSERT",
    val payload: String = "",
    val attempts: Int = 0,
    val createdAt: Long = now(),
)
