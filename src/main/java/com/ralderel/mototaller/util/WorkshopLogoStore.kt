/*
 * Keeps one PNG logo per workshop in the app's private files directory. Logos arrive from a
 * content Uri or a remote URL and are read back by loadBitmap, and all three go through logoFile,
 * so a new save overwrites the previous logo.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.URL

object WorkshopLogoStore {
    // Turns the workshop id into a name that is safe to use as a directory
    private fun safeId(workshopId: String): String =
        workshopId.ifBlank { "default" }.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    fun logoFile(context: Context, workshopId: String): File {
        // mkdirs runs on every call, loads included, so an empty directory may be created.
        val dir = File(context.filesDir, "workshop_branding/${safeId(workshopId)}").apply { mkdirs() }
        return File(dir, "logo_taller.png")
    }

    fun saveFromUri(context: Context, workshopId: String, uri: Uri): File {
        // A null stream or an undecodable image throws IllegalStateException.
        val decoded = context.contentResolver.openInputStream(uri)?.use { stream -> BitmapFactory.decodeStream(stream) }
            ?: error("No fue posible leer el logo seleccionado")
        val maxSize = 1800
        val prepared = if (maxOf(decoded.width, decoded.height) > maxSize) {
            // For example, 3600x2400 gives ratio 0.5, so the logo is saved at 1800x1200.
            val ratio = maxSize.toFloat() / maxOf(decoded.width, decoded.height).toFloat()
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true
            )
        } else {
            decoded
        }
        val file = logoFile(context, workshopId)
        FileOutputStream(file).use { output -> prepared.compress(Bitmap.CompressFormat.PNG, 100, output) }
        // The identity check keeps the decoded bitmap from being recycled twice.
        if (prepared !== decoded) prepared.recycle()
        decoded.recycle()
        return file
    }

    fun loadBitmap(context: Context, workshopId: String): Bitmap? {
        val file = logoFile(context, workshopId)
        return if (file.exists()) {
            // Decode errors yield null, the same as a missing file.
            runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
        } else {
            null
        }
    }

    fun saveFromRemote(context: Context, workshopId: String, remoteUrl: String): Boolean {
        // A blank id or URL returns false before any network access.
        if (workshopId.isBlank() || remoteUrl.isBlank()) return false
        // Any exception from the network or the file write becomes false.
        return runCatching {
            // The stream is opened on the calling thread. If the image cannot be decoded, this
            // returns false and the stored logo stays as it was.
            val bitmap = URL(remoteUrl).openStream().use { input ->
                BitmapFactory.decodeStream(input)
            } ?: return@runCatching false
            val file = logoFile(context, workshopId)
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            bitmap.recycle()
            true
        }.getOrDefault(false)
    }
}
