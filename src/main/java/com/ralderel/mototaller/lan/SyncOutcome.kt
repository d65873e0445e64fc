package com.ralderel.mototaller.lan

/**
 * sent and failed default to 0, so an outcome built from just a message reports no counts and no
 * retry.
 */
data class SyncOutcome(
    val message: String,
    val retryLater: Boolean = false,
    val needsLogin: Boolean = false,
    val sent: Int = 0,
    val failed: Int = 0
)
