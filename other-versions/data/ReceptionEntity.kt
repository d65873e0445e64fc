/*
 * Room table row recording a motorcycle's intake at the workshop, tied to a customer and a
 * motorcycle by their id strings.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only folio, customerId and motorcycleId lack defaults, and status starts as RECEIVED.
 */
@Entity(tableName = "reception")
data class ReceptionEntity(
    @PrimaryKey val id: String = uuid(),
    val folio: String,
    val customerId: String,
    val motorcycleId: String,
    val mileage: Int = 0,
    val fuelLevel: Int = 0,
    val keysCount: Int = 1,
    val reportedFault: String = "",
    val requestedWork: String = "",
    val conditionNotes: String = "",
    val receivedAt: Long = now(),
    val receptionSignaturePath: String = "",
    val status: String = "RECEIVED",
    val updatedAt: Long = now()
)
