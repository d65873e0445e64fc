/*
 * Room table row for a part, with its stock levels, prices, supplier and storage location.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only name is required; stock, minStock and both prices default to zero, and text fields default
 * to empty.
 */
@Entity(tableName = "part")
data class PartEntity(
    @PrimaryKey val id: String = uuid(),
    val code: String = "",
    val name: String,
    val category: String = "",
    val compatible: String = "",
    val supplier: String = "",
    val stock: Int = 0,
    val minStock: Int = 0,
    val purchasePrice: Double = 0.0,
    val salePrice: Double = 0.0,
    val location: String = "",
    val updatedAt: Long = now(),
)
