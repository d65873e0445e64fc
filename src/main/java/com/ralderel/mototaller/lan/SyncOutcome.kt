package com.ralderel.mototaller.lan

/**
 * sent and review default to 0, so an outcome built from just a message reports no counts and no
 * retry.
 */
data class SyncOutcome(
    val message: String,
    val shouldRetry: Boolean = false,
    val requiresLogin: Boolean = false,
    val sent: Int = 0,
    val review: Int = 0
)
