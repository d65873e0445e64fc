package com.ralderel.mototaller.data

/**
 * Either receptionId or workOrderId may stay empty; remoteUrl stays empty until set.
 */
data class PhotoEntity(
    val id: String = uuid(),
    val receptionId: String = "",
    val workOrderId: String = "",
    val category: String,
    val localPath: String,
    val remoteUrl: String = "",
    val createdAt: Long = now(),
)
