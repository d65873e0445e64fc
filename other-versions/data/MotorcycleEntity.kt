/*
 * Room table row for a motorcycle, linked to its customer, brand and model by plain string ids.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the three ids must be given; the other text fields default to empty strings.
 */
@Entity(tableName = "motorcycle")
data class MotorcycleEntity(
    @PrimaryKey val id: String = uuid(),
    val customerId: String,
    val brandId: String,
    val modelId: String,
    val year: String = "",
    val color: String = "",
    val plate: String = "",
    val vin: String = "",
    val engineNumber: String = "",
    val updatedAt: Long = now(),
)
