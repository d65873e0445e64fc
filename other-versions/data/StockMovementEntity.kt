/*
 * Room table row recording one stock change for a part.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The type is free text, and referenceId and note default to empty.
 */
@Entity(tableName = "stock_movement")
data class StockMovementEntity(
    @PrimaryKey val id: String = uuid(),
    val partId: String,
    val type: String,
    val quantity: Int,
    val referenceId: String = "",
    val note: String = "",
    val createdAt: Long = now()
)
