/*
 * File-private photo entry with a category, a local path and a remote URL, both empty by default.
 */
package com.ralderel.mototaller.ui

private data class GalleryPhotoItem(
    val category: String,
    val localPath: String = "",
    val remoteUrl: String = ""
)
