/*
 * Builds app-private file locations for camera photos, per-customer service galleries and PDFs,
 * and moves or copies images into those galleries. Gallery folders sit under a customer folder and
 * then a service folder, each name cleaned by safeFolder and created on demand by serviceDir. New
 * image files get a millisecond timestamp in their name, and their content URIs come from
 * FileProvider so another app can write to them. clearOperationalLocalFiles deletes every folder
 * the other methods write to.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtils {

    /**
     * Trims, uses the fallback if blank, turns every character outside letters, digits, the listed
     * accented letters, space, dot, underscore and hyphen into an underscore, then collapses
     * whitespace runs and keeps 70 characters; "  Juan/Pérez " becomes "Juan_Pérez".
     */
    private fun safeFolder(value: String, fallback: String): String =
        value.trim()
            .ifBlank { fallback }
            .replace(Regex("""[^A-Za-z0-9ÁÉÍÓÚÜÑáéíóúüñ _.-]"""), "_")
            .replace(Regex("""\s+"""), " ")
            .take(70)

    private fun serviceDir(context: Context, customerName: String, serviceName: String): File {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // "gallery" is used instead.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "gallery")
        return File(
            File(File(base, "MotoTaller"), safeFolder(customerName, "Cliente")),
            safeFolder(serviceName, "Servicio")
        ).apply { mkdirs() }
    }

    /**
     * Millisecond precision keeps names from rapid successive captures distinct; Locale.US keeps
     * the digits ASCII.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    fun newImage(context: Context, prefix: String = "photo"): Pair<File, Uri> {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        val file = File(dir, "${safeFolder(prefix, "photo")}_${timestamp()}.jpg")
        // getUriForFile throws if no provider with this authority is configured or the file lies
        // outside its shared paths.
        return file to FileProvider.getUriForFile(context, context.packageName + ".files", file)
    }

    fun newServiceImage(
        context: Context,
        customerName: String,
        serviceName: String,
        prefix: String = "foto"
    ): Pair<File, Uri> {
        val dir = serviceDir(context, customerName, serviceName)
        val file = File(dir, "${safeFolder(prefix, "foto")}_${timestamp()}.jpg")
        return file to FileProvider.getUriForFile(context, context.packageName + ".files", file)
    }

    fun importToServiceGallery(
        context: Context,
        source: Uri,
        customerName: String,
        serviceName: String,
        prefix: String = "galeria"
    ): File {
        // newServiceImage supplies only the name and folder here; its URI is dropped. A null
        // stream raises IllegalStateException.
        val target = newServiceImage(context, customerName, serviceName, prefix).first
        val stream = context.contentResolver.openInputStream(source)
            ?: error("No fue posible leer la fotografía seleccionada")
        stream.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return target
    }

    // Moves each existing photo into the service folder; keeps the original path if the move fails.
    fun organizeServicePhotos(
        context: Context,
        customerName: String,
        serviceName: String,
        photos: List<Pair<String, String>>
    ): List<Pair<String, String>> {
        val dir = serviceDir(context, customerName, serviceName)
        // The index + 1 suffix separates photos with the same label renamed within one
        // millisecond.
        return photos.mapIndexed { index, rawPhoto ->
            val sourceFile = File(rawPhoto.second)
            if (!sourceFile.exists()) return@mapIndexed rawPhoto
            val ext = sourceFile.extension.ifBlank { "jpg" }
            val target = File(
                dir,
                "${safeFolder(rawPhoto.first.lowercase(Locale.getDefault()), "foto")}_${timestamp()}_${index + 1}.$ext"
            )
            val organized = runCatching {
                when {
                    // Tries a cheap rename first and falls back to copy then delete, since rename
                    // fails across filesystems; any exception keeps the source path.
                    sourceFile.absolutePath == target.absolutePath -> target
                    sourceFile.renameTo(target) -> target
                    else -> {
                        sourceFile.inputStream().use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                        }
                        sourceFile.delete()
                        target
                    }
                }
            }.getOrDefault(sourceFile)
            rawPhoto.first to organized.absolutePath
        }
    }

    /**
     * Each deletion is wrapped separately, so one failure does not stop the rest.
     */
    fun clearOperationalLocalFiles(context: Context) {
        listOf("photos", "pdf", "signatures", "gallery").forEach { folder ->
            runCatching { File(context.filesDir, folder).deleteRecursively() }
        }
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { root ->
            runCatching { File(root, "MotoTaller").deleteRecursively() }
        }
        context.cacheDir.listFiles()
            ?.filter { it.name.startsWith("sync_") || it.name.startsWith("mototaller_") }
            ?.forEach { runCatching { it.deleteRecursively() } }
    }

    fun pdfFile(context: Context, name: String): File {
        val dir = File(context.filesDir, "pdf").apply { mkdirs() }
        // Stricter than safeFolder: accented letters and spaces also become underscores, with no
        // length cap or blank fallback.
        val clean = name.replace(Regex("""[^A-Za-z0-9_.-]"""), "_")
        return File(dir, "$clean.pdf")
    }
}
