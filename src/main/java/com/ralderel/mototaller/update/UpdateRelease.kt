package com.ralderel.mototaller.update

/**
 * A published release as read from release-info.json: sha256 is uppercase hex and size is in bytes.
 */
data class UpdateRelease(
    val versionCode: Int,
    val version: String,
    val filename: String,
    val size: Long,
    val sha256: String,
    val notes: String
)
