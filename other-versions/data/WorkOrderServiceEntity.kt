package com.ralderel.mototaller.data

/**
 * Unlike parts, price has no default and must always be supplied.
 */
data class WorkOrderServiceEntity(
    val id: String = uuid(),
    val workOrderId: String,
    val description: String,
    val price: Double,
    val createdAt: Long = now(),
)
