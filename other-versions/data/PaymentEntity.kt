/*
 * Room table row recording one payment against a work order.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * workOrderId, amount and method are required; reference defaults to empty.
 */
@Entity(tableName = "payment")
data class PaymentEntity(
    @PrimaryKey val id: String = uuid(),
    val workOrderId: String,
    val amount: Double,
    val method: String,
    val reference: String = "",
    val createdAt: Long = now(),
)
