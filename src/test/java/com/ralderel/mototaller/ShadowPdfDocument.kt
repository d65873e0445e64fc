/*
 * Replaces PdfDocument under Robolectric with a shadow that keeps the pages it has drawn in
 * memory. startPage opens a page on a white bitmap canvas scaled by SCALE, and finishPage records
 * that page. writeTo then serializes the recorded pages as a PDF in which each page shows one
 * deflated RGB image. The shadow holds three pieces of state: the finished pages, the single open
 * page and a closed flag. Calls must alternate startPage and finishPage, and writeTo fails after
 * close.
 */
package com.ralderel.mototaller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for Android's PDF engine (Skia's PDF backend), which Robolectric's native runtime lacks: each page is drawn
 * on a bitmap canvas (2 px per point) and written as a real PDF, one image per page. Needs GraphicsMode NATIVE.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
  /**
   * Finished pages, in the order finishPage received them.
   */
  private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
  private var current: Pair<PdfDocument.Page, Bitmap>? = null
  private var closed = false

  /**
   * An empty constructor, so creating a document needs no native engine.
   */
  @Implementation
  protected fun __constructor__() = Unit

  @Implementation
  fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
    check(!closed) { "document is closed!" }
    check(current == null) { "current page not finished!" }
    // A 612 by 792 point page becomes a 1224 by 1584 pixel bitmap.
    val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE); scale(SCALE.toFloat(), SCALE.toFloat()) }
    // Page's constructor is not public, so it is reached through reflection.
    val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
      .apply { isAccessible = true }.newInstance(canvas, info)
    current = page to bitmap
    return page
  }

  @Implementation
  fun finishPage(page: PdfDocument.Page) {
    check(!closed) { "document is closed!" }
    val (open, bitmap) = current ?: throw IllegalStateException("invalid page")
    // Only the page that startPage returned may be finished.
    require(open === page) { "invalid page" }
    PdfDocument.Page::class.java.getDeclaredMethod("finish").apply { isAccessible = true }.invoke(page)
    pages += page.info to bitmap
    current = null
  }

  @Implementation
  fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

  @Implementation
  fun close() { closed = true; current = null }

  @Implementation
  fun writeTo(out: OutputStream) {
    check(!closed) { "document is closed!" }
    val pdf = ByteArrayOutputStream()
    val offsets = mutableListOf<Int>()
    // Numbers each object by how many have been written (from 1) and keeps its byte offset for the
    // xref table.
    fun obj(header: String, stream: ByteArray? = null) {
      offsets += pdf.size()
      pdf.write("${offsets.size} 0 obj\n$header\n".toByteArray())
      if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
      pdf.write("endobj\n".toByteArray())
    }
    pdf.write("%PDF-1.4\n".toByteArray())
    obj("<< /Type /Catalog /Pages 2 0 R >>")
    // Page i takes objects 3+3i, 4+3i and 5+3i: page 0 gets page object 3, content 4 and image 5.
    obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
    pages.forEachIndexed { index, (info, bitmap) ->
      val first = 3 + index * 3
      val w = info.pageWidth
      val h = info.pageHeight
      obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>")
      // The cm operator stretches the unit image to w by h points, so the doubled pixels fill the
      // page.
      val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
      obj("<< /Length ${content.size} >>", content)
      val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
      val packed = ByteArrayOutputStream()
      // Writes three bytes per pixel, red, green and blue, dropping alpha, and deflates them to
      // match FlateDecode.
      DeflaterOutputStream(packed).use { z -> pixels.forEach { z.write(it shr 16 and 255); z.write(it shr 8 and 255); z.write(it and 255) } }
      val image = packed.toByteArray()
      obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB " +
        "/BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
    }
    val xref = pdf.size()
    // Entry 0 is the free-list head. Then comes one 10-digit offset entry per object, so Size is
    // the object count plus one.
    pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
    offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
    pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
    out.write(pdf.toByteArray())
  }

  private companion object { const val SCALE = 2 }
}
