package com.ralderel.mototaller.data

/**
 * Nothing here limits amount to the work order's total; createdAt is stamped once at creation.
 */
data class PaymentEntity(
    val id: String = uuid(),
    val workOrderId: String,
    val amount: Double,
    val method: String,
    val reference: String = "",
    val createdAt: Long = now(),
)
