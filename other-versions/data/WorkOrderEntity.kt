/*
 * Room row in table work_order holding one order, tied to a reception through receptionId, with
 * diagnostic text, discount, payment and delivery fields.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * status starts as DIAGNOSIS and paymentStatus as PENDING, while deliveredAt is nullable and
 * defaults to null.
 */
@Entity(tableName = "work_order")
data class WorkOrderEntity(
    @PrimaryKey val id: String = uuid(),
    val folio: String,
    val receptionId: String,
    val diagnostic: String = "",
    val status: String = "DIAGNOSIS",
    val discount: Double = 0.0,
    val paymentStatus: String = "PENDING",
    val paymentMethod: String = "",
    val deliverySignaturePath: String = "",
    val deliveredAt: Long? = null,
    val updatedAt: Long = now(),
)
