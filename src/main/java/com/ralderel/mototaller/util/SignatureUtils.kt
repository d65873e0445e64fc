/*
 * Renders captured signature strokes onto a fixed 1400x560 white PNG and returns its absolute
 * path. The strokes' bounding box, widened by a margin, is scaled uniformly to fit inside 80px
 * padding and centred. Each stroke is drawn as line segments between its consecutive points. The
 * file goes under filesDir/signatures with the prefix and current milliseconds in its name.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

object SignatureUtils {

    fun save(context: Context, strokes: List<List<Offset>>, prefix: String): String {
        // A stroke needs at least two points to form a segment; an empty result means nothing was
        // drawn.
        val validStrokes = strokes.filter { it.size > 1 }
        if (validStrokes.isEmpty()) return ""

        val width = 1400
        val height = 560
        val paddingPx = 80f
        val strokePaintWidth = 8f
        // Three stroke widths of margin keep round caps at the extremes from being clipped at the
        // box edge.
        val strokeMargin = strokePaintWidth * 3f

        val rawPoints = validStrokes.flatten()
        val minX = rawPoints.minOf { it.x } - strokeMargin
        val maxX = rawPoints.maxOf { it.x } + strokeMargin
        val minY = rawPoints.minOf { it.y } - strokeMargin
        val maxY = rawPoints.maxOf { it.y } + strokeMargin
        val sourceWidth = (maxX - minX).coerceAtLeast(1f)
        val sourceHeight = (maxY - minY).coerceAtLeast(1f)
        val scaleX = (width - paddingPx * 2f) / sourceWidth
        val scaleY = (height - paddingPx * 2f) / sourceHeight
        // The smaller scale wins so the drawing keeps its aspect ratio; for a 600x200 box in the
        // 1240x400 area, scales 2.067 and 2.0 give 2.0, drawn 1200x400, offsets 100 and 80.
        val scale = min(scaleX, scaleY)
        val drawnWidth = sourceWidth * scale
        val drawnHeight = sourceHeight * scale
        val offsetX = (width - drawnWidth) / 2f
        val offsetY = (height - drawnHeight) / 2f

        fun mapPoint(point: Offset): Pair<Float, Float> =
            ((point.x - minX) * scale + offsetX) to ((point.y - minY) * scale + offsetY)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            strokeWidth = strokePaintWidth
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        validStrokes.forEach { stroke ->
            for (i in 1 until stroke.size) {
                val (x1, y1) = mapPoint(stroke[i - 1])
                val (x2, y2) = mapPoint(stroke[i])
                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
        val dir = File(context.filesDir, "signatures").apply { mkdirs() }
        val file = File(dir, "${prefix}_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // Frees the pixel memory right after compressing; the bitmap must not be used afterwards.
        bitmap.recycle()
        return file.absolutePath
    }
}
