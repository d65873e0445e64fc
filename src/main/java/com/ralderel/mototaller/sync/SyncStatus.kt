/*
 * Sync state snapshot; the defaults describe an idle sync that never ran.
 */
package com.ralderel.mototaller.sync

data class SyncStatus(
    val running: Boolean = false,
    val lastSuccess: Long = 0,
    val lastError: String = "",
    val sent: Int = 0,
    val received: Int = 0
)
