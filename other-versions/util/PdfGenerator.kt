/*
 * Builds two kinds of PDF with Android's PdfDocument: a motorcycle reception sheet and a billing
 * and delivery note, each written to a file that is then returned. Each public entry point gathers
 * its values, loads and downscales photos, and then calls a private Page helper in a fixed
 * top-to-bottom order: header, titled sections, boxes or tables, signatures, footer and finish.
 * Page owns the open PdfDocument.Page, its Canvas and a running vertical cursor y. Each block
 * method calls ensure before drawing, and ensure moves to a fresh page with a short continuation
 * header when the block would cross the bottom margin. Photo and signature bitmaps are recycled as
 * soon as the Page call that draws them returns, and the document is closed after writing even if
 * the write throws.
 */
package com.ralderel.mototaller.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.ralderel.mototaller.R
import com.ralderel.mototaller.auth.AuthManager
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.SettingsEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only constants and stateless helpers; all per-document drawing state lives in a Page
 * instance created for each call.
 */
object PdfGenerator {
    private const val W = 595 // A4 width in points
    private const val H = 842 // A4 height in points
    private const val LEFT = 26f
    private const val RIGHT = 26f
    /**
     * Mixing Int and Float gives a Float: 595 - 26 - 26 = 543 points of usable width.
     */
    private const val CONTENT_W = W - LEFT - RIGHT
    /**
     * These literals are above Int.MAX_VALUE, so they are Long; toInt() keeps the same 32 bits as
     * the signed ARGB Int that Paint.color takes.
     */
    private const val RED = 0xFFD61F26.toInt()
    private const val RED_DARK = 0xFFB8171D.toInt()
    private const val BLACK = 0xFF171C21.toInt()
    private const val TEXT = 0xFF20262D.toInt()
    private const val MUTED = 0xFF5A626C.toInt()
    private const val LIGHT = 0xFFF6F7F9.toInt()
    private const val BORDER = 0xFFD7DCE2.toInt()
    private const val TABLE_HEADER = 0xFFE7E9EC.toInt()

    // A new formatter on each use: neither class is safe to share between threads.
    private val currencyFormat get() = NumberFormat.getCurrencyInstance(Locale("es", "MX"))
    /**
     * Day/month/four-digit year plus 24-hour time; used for the header date box, which shows at
     * most 20 characters of it.
     */
    private val dateFormat get() = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "MX"))

    /**
     * Uses the configured workshop name unless it is blank or matches the generic default in
     * either spelling, ignoring case. In that case it tries the session's workshop name, then the
     * configured value, then a fixed Spanish default. For example, configured "mototaller" with a
     * session name "Garage Sur" gives "Garage Sur"; with a blank session name it gives
     * "mototaller" back unchanged.
     */
    private fun displayWorkshopName(context: Context, settings: SettingsEntity): String {
        val configured = settings.workshopName.trim()
        // AuthManager is built and load() is called on every invocation, which happens for the
        // header, each continuation header and the staff signature fallback.
        val fromSession = AuthManager(context).load()?.workshopName?.trim().orEmpty()
        return when {
            configured.isBlank() || configured.equals("Moto Taller", ignoreCase = true) ||
                configured.equals("MotoTaller", ignoreCase = true) -> fromSession.ifBlank { configured.ifBlank { "Taller de Motocicletas" } }
            else -> configured
        }
    }

    /**
     * Shrinks so the longer side equals maxSide and keeps the aspect ratio: 3000×2000 at maxSide
     * 720 gives ratio 0.24, so 720×480. When scaling happens a new bitmap is returned and the
     * source is left as it is. When the image already fits, the same instance comes back.
     */
    private fun scaled(source: Bitmap, maxSide: Int = 1000): Bitmap {
        val largest = maxOf(source.width, source.height)
        if (largest <= maxSide) return source
        val ratio = maxSide.toFloat() / largest
        // coerceAtLeast(1) prevents zero-sized output for very thin images: 5000×3 at 720 gives a
        // height of 0.43, which truncates to 0 and is raised to 1.
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt().coerceAtLeast(1),
            (source.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * Prefers the local file when the path is non-blank and exists. It reads remoteUrl only when
     * allowRemote is set and the URL starts with "http" ignoring case, which also covers https.
     * Any exception from the file, the network or decoding becomes null through runCatching. The
     * network read runs on the calling thread.
     */
    private fun loadPhoto(photo: PhotoEntity, allowRemote: Boolean): Bitmap? = runCatching {
        when {
            photo.localPath.isNotBlank() && File(photo.localPath).exists() ->
                BitmapFactory.decodeFile(photo.localPath)
            allowRemote && photo.remoteUrl.startsWith("http", true) ->
                URL(photo.remoteUrl).openStream().use { BitmapFactory.decodeStream(it) }
            else -> null
        }
    }.getOrNull()

    /**
     * Turns a category code into a label: "MOTO_PRINCIPAL" becomes "moto principal" and then "Moto
     * principal", using Spanish (Mexico) rules for lowercase and title case.
     */
    private fun categoryLabel(value: String): String =
        value.replace('_', ' ').lowercase(Locale("es", "MX")).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale("es", "MX")) else it.toString()
        }

    /**
     * Builds the reception sheet synchronously on the caller's thread. Unlike delivery, it loads
     * only local photos, so it does no network I/O.
     */
    fun reception(
        context: Context,
        settings: SettingsEntity,
        r: ReceptionEntity,
        customer: CustomerEntity?,
        bike: MotorcycleEntity?,
        brand: String,
        model: String,
        photos: List<PhotoEntity>
    ): File {
        val doc = PdfDocument()
        // Constructing Page opens page 1 at once. Every later drawing goes through this object
        // until finish().
        val page = Page(doc, context, settings, r.folio)
        // The session user supplies the staff name under the "Recibido por" signature. If there is
        // none, signatures falls back to the workshop name.
        val user = AuthManager(context).load()

        page.header(
            title = "RECEPCIÓN DE MOTOCICLETA",
            subtitle = "ORDEN DE SERVICIO",
            folio = r.folio,
            dateLabel = "FECHA",
            dateValue = dateFormat.format(Date(r.receivedAt))
        )

        page.section("DATOS DEL CLIENTE")
        page.customerBox(customer)

        // The main photo is the first entry whose category equals MOTO_PRINCIPAL, ignoring case.
        // If it is missing or fails to load, motorcycleBox draws without the photo panel.
        val mainPhoto = photos.firstOrNull { it.category.equals("MOTO_PRINCIPAL", true) }
            ?.let { loadPhoto(it, allowRemote = false) }
        page.section("DATOS DE LA MOTOCICLETA")
        // Eight pairs laid out in two columns give four rows per column in infoBox. Missing bike
        // fields become "", which infoBox shows as a dash.
        val bikeRows = listOf(
            "Marca" to brand,
            "Modelo" to model,
            "Año" to (bike?.year ?: ""),
            "Color" to (bike?.color ?: ""),
            "Placas" to (bike?.plate ?: ""),
            "VIN / Serie" to (bike?.vin ?: ""),
            "Kilometraje" to "${r.mileage} km",
            "Combustible" to "${r.fuelLevel}%"
        )
        page.motorcycleBox(bikeRows, mainPhoto)
        // Recycled straight after drawing; the bitmap is not used again in this document.
        mainPhoto?.recycle()

        // red = true swaps the black title band for the red one.
        page.section("INFORMACIÓN DEL SERVICIO", red = true)
        // conditionNotes is printed twice: here as additional observations, and again in the
        // accessories box.
        page.serviceInfo(r.reportedFault, r.requestedWork, r.conditionNotes)

        // Leaves out the main photo and every category starting with FIRMA, then takes the first
        // eight in list order. mapNotNull drops photos that fail to load, so fewer than eight may
        // remain. Each survivor is shrunk to a 720-point longest side and paired with its readable
        // label.
        val evidencePhotos = photos
            .filterNot { it.category.equals("MOTO_PRINCIPAL", true) || it.category.startsWith("FIRMA", true) }
            .take(8)
            .mapNotNull { photo -> loadPhoto(photo, allowRemote = false)?.let { scaled(it, 720) to categoryLabel(photo.category) } }
        // The section title is drawn only when at least one photo loaded, so an empty grid never
        // gets a heading.
        if (evidencePhotos.isNotEmpty()) {
            page.section("ESTADO GENERAL AL INGRESO")
            page.photoGrid(evidencePhotos, maxItems = 8, columns = 4)
            evidencePhotos.forEach { (bitmap, _) -> bitmap.recycle() }
        }

        page.section("ARTÍCULOS / ACCESORIOS RECIBIDOS")
        page.accessories(r.keysCount, r.conditionNotes)

        // The workshop's warranty text replaces the default wording of the fourth clause in the
        // terms box.
        page.terms(settings.warrantyText)

        // The signature is decoded from its local path; a blank path or a failed decode leaves it
        // null, and the client box is then drawn empty.
        val receptionSignature = if (r.receptionSignaturePath.isNotBlank()) {
            runCatching { BitmapFactory.decodeFile(r.receptionSignaturePath) }.getOrNull()
        } else null
        page.signatures(
            signature = receptionSignature,
            customerName = customer?.name.orEmpty(),
            staffName = user?.displayName.orEmpty(),
            deliveryMode = false
        )
        receptionSignature?.recycle()
        // footer() must come before finish(), since finish() draws the page number and closes the
        // current page. PdfDocument.writeTo needs every page finished.
        page.footer()
        page.finish()

        // The name combines the folio and the current time in milliseconds, so producing the same
        // folio again does not reuse an earlier name.
        val out = FileUtils.pdfFile(context, "recepcion_${r.folio}_${System.currentTimeMillis()}")
        // close() in finally releases the document's native resources even when opening the stream
        // or writing throws; the exception still propagates.
        try { FileOutputStream(out).use { doc.writeTo(it) } } finally { doc.close() }
        return out
    }

    /**
     * Runs entirely on Dispatchers.IO because it may download remote photos through loadPhoto. The
     * value of the withContext block, the written file, is returned.
     */
    suspend fun delivery(
        context: Context,
        settings: SettingsEntity,
        o: WorkOrderEntity,
        r: ReceptionEntity,
        customer: CustomerEntity?,
        bike: MotorcycleEntity?,
        brand: String,
        model: String,
        parts: List<WorkOrderPartEntity>,
        services: List<WorkOrderServiceEntity>,
        repairPhotos: List<PhotoEntity> = emptyList()
    ): File = withContext(Dispatchers.IO) {
        val doc = PdfDocument()
        val page = Page(doc, context, settings, o.folio)
        val user = AuthManager(context).load()

        // Parts are quantity × sale price and labor is the sum of service prices. The total is
        // clamped so a large discount cannot go negative. Example: 2 × 150.0 + 250.0 − 600.0 =
        // −50.0, which is printed as 0.
        val partSubtotal = parts.sumOf { it.quantity * it.salePrice }
        val laborSubtotal = services.sumOf { it.price }
        val total = (partSubtotal + laborSubtotal - o.discount).coerceAtLeast(0.0)
        // Known payment codes map to display words. Any other code is shown as stored, and a blank
        // one shows "No especificado".
        val paymentLabel = when (o.paymentMethod) {
            "EFECTIVO" -> "Efectivo"
            "TARJETA" -> "Tarjeta"
            "TRANSFERENCIA" -> "Transferencia"
            "OTRO" -> "Otro"
            else -> o.paymentMethod.ifBlank { "No especificado" }
        }

        // With no deliveredAt timestamp, the date box reads "Pendiente" instead of a date.
        page.header(
            title = "NOTA DE COBRO / ENTREGA",
            subtitle = "SERVICIO REALIZADO",
            folio = o.folio,
            dateLabel = "ENTREGA",
            dateValue = o.deliveredAt?.let { dateFormat.format(Date(it)) } ?: "Pendiente"
        )

        page.section("DATOS DEL CLIENTE")
        page.customerBox(customer)

        // Unlike reception, this main photo may be fetched from its remote URL when no local file
        // exists.
        val mainPhoto = repairPhotos.firstOrNull { it.category.equals("MOTO_PRINCIPAL", true) }
            ?.let { loadPhoto(it, allowRemote = true) }
        page.section("DATOS DE LA MOTOCICLETA")
        // Six pairs in two columns give three rows per column; mileage and fuel are not repeated
        // on this note.
        page.motorcycleBox(
            listOf(
                "Marca" to brand,
                "Modelo" to model,
                "Año" to (bike?.year ?: ""),
                "Color" to (bike?.color ?: ""),
                "Placas" to (bike?.plate ?: ""),
                "VIN / Serie" to (bike?.vin ?: "")
            ),
            photo = mainPhoto
        )
        mainPhoto?.recycle()

        // Each service is a single line with quantity 1, so its price appears as both the unit
        // price and the subtotal.
        if (services.isNotEmpty()) {
            page.section("TRABAJOS REALIZADOS")
            page.tableHeader()
            services.forEach { page.tableRow(it.description, 1, it.price, it.price) }
        }
        if (parts.isNotEmpty()) {
            page.section("REFACCIONES UTILIZADAS")
            page.tableHeader()
            // The row subtotal is computed the same way as partSubtotal above, so the table rows
            // add up to the printed parts subtotal.
            parts.forEach { page.tableRow(it.description, it.quantity, it.salePrice, it.quantity * it.salePrice) }
        }
        // The totals panel is drawn even when both lists are empty; all values then format as zero
        // currency.
        page.totals(partSubtotal, laborSubtotal, o.discount, total)
        // paymentStatus treats only the exact value "PAID" as paid; everything else is shown as
        // pending.
        page.paymentStatus(o.paymentStatus, paymentLabel)

        // Same filtering as the reception grid, but sorted by createdAt first, so the oldest eight
        // eligible photos are tried. Remote URLs are allowed here.
        val finalPhotos = repairPhotos
            .filterNot { it.category.equals("MOTO_PRINCIPAL", true) || it.category.startsWith("FIRMA", true) }
            .sortedBy { it.createdAt }
            .take(8)
            .mapNotNull { photo -> loadPhoto(photo, allowRemote = true)?.let { scaled(it, 720) to categoryLabel(photo.category) } }
        if (finalPhotos.isNotEmpty()) {
            page.section("ESTADO FINAL / EVIDENCIAS DEL SERVICIO")
            page.photoGrid(finalPhotos, maxItems = 8, columns = 4)
            finalPhotos.forEach { (bitmap, _) -> bitmap.recycle() }
        }

        // Diagnostic and delivery message are trimmed, blanks are dropped, and the rest are joined
        // with two spaces. If both are blank, observations() prints its default sentence.
        page.observations(
            listOf(o.diagnostic.trim(), settings.deliveryMessage.trim())
                .filter { it.isNotBlank() }
                .joinToString("  ")
        )

        val deliverySignature = if (o.deliverySignaturePath.isNotBlank()) {
            runCatching { BitmapFactory.decodeFile(o.deliverySignaturePath) }.getOrNull()
        } else null
        // deliveryMode = true labels the staff box "Entregado por".
        page.signatures(deliverySignature, customer?.name.orEmpty(), user?.displayName.orEmpty(), deliveryMode = true)
        deliverySignature?.recycle()
        page.footer()
        page.finish()

        // The file name starts with "entrega" plus folio and millisecond time; close() runs in
        // finally as in reception.
        FileUtils.pdfFile(context, "entrega_${o.folio}_${System.currentTimeMillis()}").also { output ->
            try { FileOutputStream(output).use { doc.writeTo(it) } } finally { doc.close() }
        }
    }

    /**
     * Keeps layout state for one document: the open page, its canvas, the page counter and the
     * cursor y. y is the top of the next block in points and only grows within a page. The three
     * Paint objects are shared and mutated by each block, so each block sets the colors and font
     * it needs before drawing.
     */
    private class Page(
        private val doc: PdfDocument,
        private val context: Context,
        private val settings: SettingsEntity,
        private val documentFolio: String,
        var pageNo: Int = 1
    ) {
        /**
         * The first page is started during construction, so a Page is never without an open page
         * until finish().
         */
        var page: PdfDocument.Page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNo).create())
        var canvas: Canvas = page.canvas
        /**
         * Top margin of the first page; newPage resets to the same value before drawing the
         * continuation header.
         */
        var y = 24f

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = BORDER
        }

        /**
         * Mutates the shared textPaint. Every text draw is preceded by a font call because the
         * previous call leaves size, weight and color changed.
         */
        private fun font(size: Float, bold: Boolean = false, color: Int = TEXT) {
            textPaint.textSize = size
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
            textPaint.color = color
        }

        /**
         * The page number goes onto the outgoing canvas before finishPage, because that canvas is
         * not used afterwards. The counter is then bumped and the next page starts.
         */
        private fun newPage() {
            drawPageNumber()
            doc.finishPage(page)
            pageNo++
            page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNo).create())
            canvas = page.canvas
            y = 24f
            drawContinuationHeader()
        }

        /**
         * Uses 32 points, moving y from 24 to 56. It truncates the name to 40 characters,
         * right-aligns the folio by measuring its width, and draws a 2-point rule with a red
         * accent over its first 135 points.
         */
        private fun drawContinuationHeader() {
            font(12f, true, BLACK)
            canvas.drawText(displayWorkshopName(context, settings).take(40), LEFT, y + 10f, textPaint)
            font(8.5f, true, RED)
            val rightText = "Folio: $documentFolio"
            canvas.drawText(rightText, W - RIGHT - textPaint.measureText(rightText), y + 10f, textPaint)
            y += 20f
            fillPaint.color = BLACK
            canvas.drawRect(LEFT, y, W - RIGHT, y + 2f, fillPaint)
            fillPaint.color = RED
            canvas.drawRect(LEFT, y, LEFT + 135f, y + 2f, fillPaint)
            y += 12f
        }

        /**
         * Right-aligned at the right margin with its baseline at 842 − 12 = 830, below the 795
         * limit that ensure keeps content above.
         */
        private fun drawPageNumber() {
            font(7.5f, color = MUTED)
            val text = "Página $pageNo"
            canvas.drawText(text, W - RIGHT - textPaint.measureText(text), H - 12f, textPaint)
        }

        // Starts a new page when the block would run past the bottom margin
        fun ensure(height: Float) {
            // The content limit is 842 − 47 = 795. Example: y = 700 and a 118-point signature
            // block gives 818 > 795, so the block moves to a new page.
            if (y + height > H - 47f) newPage()
        }

        /**
         * Scales uniformly to fit inside dest minus padding and centers the result in the full
         * dest. Example: 720×480 into a 94×76 rect with padding 2 leaves 90×72, so scale =
         * min(0.125, 0.15) = 0.125, giving 90×60 drawn at offsets 2 and 8.
         */
        private fun drawBitmapFit(bitmap: Bitmap, dest: RectF, padding: Float = 0f) {
            val usableW = dest.width() - padding * 2f
            val usableH = dest.height() - padding * 2f
            // Returns without drawing when padding leaves no positive area, which avoids a zero or
            // negative scale.
            if (usableW <= 0f || usableH <= 0f) return
            val scale = minOf(usableW / bitmap.width, usableH / bitmap.height)
            val drawW = bitmap.width * scale
            val drawH = bitmap.height * scale
            val left = dest.left + (dest.width() - drawW) / 2f
            val top = dest.top + (dest.height() - drawH) / 2f
            // A null source rect draws the whole bitmap into the computed rect; a null paint uses
            // default drawing.
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawW, top + drawH), null)
        }

        fun header(title: String, subtitle: String, folio: String, dateLabel: String, dateValue: String) {
            // Reserves 155 points; the header below uses 80 + 13 + 56 = 149.
            ensure(155f)
            val user = AuthManager(context).load()
            val workshopId = user?.workshopId.orEmpty()
            // Tries the workshop's stored logo, keyed by the session workshop id or "" when there
            // is none, and decodes the bundled app icon only when that returns null.
            val customLogo = WorkshopLogoStore.loadBitmap(context, workshopId)
            val appLogo = if (customLogo == null) BitmapFactory.decodeResource(context.resources, R.drawable.mototaller_icon) else null
            val logo = customLogo ?: appLogo
            val workshopName = displayWorkshopName(context, settings)

            val logoRect = RectF(LEFT, y, LEFT + 94f, y + 76f)
            if (logo != null) drawBitmapFit(logo, logoRect, padding = 2f)
            val infoX = LEFT + 102f
            // Names longer than 23 characters drop from 23 to 19 points, and only 34 characters
            // are drawn.
            font(if (workshopName.length > 23) 19f else 23f, true, BLACK)
            canvas.drawText(workshopName.take(34), infoX, y + 26f, textPaint)
            font(8.8f, true, RED)
            canvas.drawText("TALLER DE MOTOCICLETAS", infoX, y + 43f, textPaint)
            font(7.8f, color = MUTED)
            canvas.drawText("Servicio • Diagnóstico • Reparación", infoX, y + 57f, textPaint)

            // Up to four non-blank contact lines stack in a right column at x = 595 − 26 − 150 =
            // 419, 14 points apart, each cut to 31 characters.
            var contactY = y + 10f
            val contacts = listOf(
                settings.phone.takeIf { it.isNotBlank() }?.let { "Tel. $it" },
                settings.whatsapp.takeIf { it.isNotBlank() }?.let { "WhatsApp $it" },
                settings.address.takeIf { it.isNotBlank() },
                settings.email.takeIf { it.isNotBlank() }
            ).filterNotNull().take(4)
            contacts.forEach { line ->
                font(7.7f, color = TEXT)
                canvas.drawText(line.take(31), W - RIGHT - 150f, contactY, textPaint)
                contactY += 14f
            }

            // Moves past the 76-point logo area with 4 points to spare before the 4-point rule,
            // which has a red accent on its first 200 points.
            y += 80f
            fillPaint.color = BLACK
            canvas.drawRect(LEFT, y, W - RIGHT, y + 4f, fillPaint)
            fillPaint.color = RED
            canvas.drawRect(LEFT, y, LEFT + 200f, y + 4f, fillPaint)
            y += 13f
            fillPaint.color = LIGHT
            strokePaint.color = BORDER
            // Draws a small document-style icon: a rounded box with a red dot and two lines, drawn
            // fill first and outline second.
            val iconRect = RectF(LEFT, y, LEFT + 38f, y + 45f)
            canvas.drawRoundRect(iconRect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(iconRect, 7f, 7f, strokePaint)
            fillPaint.color = RED
            canvas.drawCircle(iconRect.centerX(), iconRect.top + 14f, 5f, fillPaint)
            strokePaint.color = BLACK
            canvas.drawLine(iconRect.left + 10f, iconRect.top + 27f, iconRect.right - 10f, iconRect.top + 27f, strokePaint)
            canvas.drawLine(iconRect.left + 10f, iconRect.top + 33f, iconRect.right - 14f, iconRect.top + 33f, strokePaint)
            font(17.5f, true, BLACK)
            canvas.drawText(title, LEFT + 48f, y + 20f, textPaint)
            font(9.2f, color = MUTED)
            canvas.drawText(subtitle, LEFT + 48f, y + 38f, textPaint)

            // The folio card is 145 points wide and flush with the right margin. The folio is cut
            // to 18 characters and the date to 20.
            val folioRect = RectF(W - RIGHT - 145f, y, W - RIGHT, y + 46f)
            fillPaint.color = Color.WHITE
            canvas.drawRoundRect(folioRect, 8f, 8f, fillPaint)
            strokePaint.color = BORDER
            canvas.drawRoundRect(folioRect, 8f, 8f, strokePaint)
            font(7.8f, true, BLACK)
            canvas.drawText("FOLIO", folioRect.left + 10f, folioRect.top + 11f, textPaint)
            font(12.5f, true, RED)
            canvas.drawText(folio.take(18), folioRect.left + 10f, folioRect.top + 27f, textPaint)
            font(7.3f, true, MUTED)
            canvas.drawText("$dateLabel  ${dateValue.take(20)}", folioRect.left + 10f, folioRect.top + 40f, textPaint)
            // Moves past the 46-point title row plus a 10-point gap.
            y += 56f

            // At most one of the two logos is non-null; both were used only for this header.
            customLogo?.recycle()
            appLogo?.recycle()
        }

        /**
         * Draws a 22-point band and advances 27, leaving a 5-point gap before the next block.
         */
        fun section(title: String, red: Boolean = false) {
            ensure(28f)
            val rect = RectF(LEFT, y, W - RIGHT, y + 22f)
            fillPaint.color = if (red) RED else BLACK
            canvas.drawRoundRect(rect, 5f, 5f, fillPaint)
            font(9.8f, true, Color.WHITE)
            canvas.drawText(title, LEFT + 12f, y + 15f, textPaint)
            y += 27f
        }

        fun customerBox(customer: CustomerEntity?) {
            infoBox(
                listOf(
                    "Nombre" to (customer?.name ?: ""),
                    "Teléfono" to (customer?.phone ?: ""),
                    "WhatsApp" to (customer?.whatsapp ?: ""),
                    "Dirección" to (customer?.address ?: "")
                ),
                columns = 1
            )
        }

        fun motorcycleBox(rows: List<Pair<String, String>>, photo: Bitmap?) {
            infoBox(rows, columns = 2, rightPhoto = photo)
        }

        /**
         * Draws a light rounded box over the full width, with label/value pairs and an optional
         * photo panel on the right. Values are single-line and truncated, and blank values show a
         * dash. Does nothing for an empty list.
         */
        fun infoBox(rows: List<Pair<String, String>>, columns: Int = 1, rightPhoto: Bitmap? = null) {
            if (rows.isEmpty()) return
            val rightWidth = if (rightPhoto != null) 156f else 0f
            // With a photo, 156 + 10 points are reserved on the right: boxRight = 595 − 26 − 166 =
            // 403, giving usableW = 365 and two cells of 182.5.
            val boxRight = W - RIGHT - rightWidth - if (rightPhoto != null) 10f else 0f
            val usableW = boxRight - LEFT - 12f
            // Whenever columns > 1 the rows are split into halves, rounding up, and filled column
            // by column. For 8 rows rowCount is 4, so index 5 lands at column 1, row 1; for 7
            // rows, index 6 lands at column 1, row 2.
            val rowCount = if (columns > 1) (rows.size + 1) / 2 else rows.size
            val rowH = 17f
            // The box is never shorter than 54 points. Four rows give 4 × 17 + 16 = 84.
            val height = max(54f, rowCount * rowH + 16f)
            ensure(height + 9f)
            val rect = RectF(LEFT, y, W - RIGHT, y + height)
            fillPaint.color = LIGHT
            strokePaint.color = BORDER
            canvas.drawRoundRect(rect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(rect, 7f, 7f, strokePaint)
            val cellW = usableW / columns.coerceAtLeast(1)
            rows.forEachIndexed { index, (label, value) ->
                val col = if (columns > 1) index / rowCount else 0
                val row = if (columns > 1) index % rowCount else index
                val x = rect.left + 10f + col * cellW
                val yy = rect.top + 17f + row * rowH
                font(8.5f, true, MUTED)
                canvas.drawText(label, x, yy, textPaint)
                font(8.9f, color = TEXT)
                // Values start 62 points after the label in two-column mode, keeping 20
                // characters, or 98 points after it in one column, keeping 55 characters.
                canvas.drawText((value.ifBlank { "—" }).take(if (columns > 1) 20 else 55), x + if (columns > 1) 62f else 98f, yy, textPaint)
            }
            rightPhoto?.let {
                // The photo panel fills the reserved strip inset by 6 points. For an 84-point box
                // that is x 411 to 563 and 72 points tall; the image is fitted with 4 points of
                // padding.
                val photoRect = RectF(boxRight + 8f, y + 6f, W - RIGHT - 6f, y + height - 6f)
                fillPaint.color = Color.WHITE
                canvas.drawRoundRect(photoRect, 7f, 7f, fillPaint)
                strokePaint.color = BORDER
                canvas.drawRoundRect(photoRect, 7f, 7f, strokePaint)
                drawBitmapFit(it, photoRect, 4f)
            }
            y += height + 9f
        }

        /**
         * Fixed 102-point box with three single-line items. Each takes 30 points (title, then text
         * 13 below), with baselines at 16/29, 46/59 and 76/89. Text is cut to 92 characters, and
         * blank text reads "Sin especificar".
         */
        fun serviceInfo(fault: String, requested: String, observations: String) {
            ensure(112f)
            val rect = RectF(LEFT, y, W - RIGHT, y + 102f)
            fillPaint.color = 0xFFFFF7F7.toInt()
            strokePaint.color = 0xFFF2C7CA.toInt()
            canvas.drawRoundRect(rect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(rect, 7f, 7f, strokePaint)
            var yy = rect.top + 16f
            fun item(title: String, text: String) {
                font(8.7f, true, BLACK)
                canvas.drawText(title, rect.left + 10f, yy, textPaint)
                yy += 13f
                font(8.3f, color = TEXT)
                canvas.drawText((text.ifBlank { "Sin especificar" }).take(92), rect.left + 12f, yy, textPaint)
                yy += 17f
            }
            item("Falla reportada por el cliente:", fault)
            item("Trabajo solicitado:", requested)
            item("Observaciones adicionales:", observations)
            y += 111f
        }

        /**
         * Cells are (543 − 3 × 7) / 4 = 130.5 points wide and 90 tall. The image area is 64 points
         * high, with the label baseline at 82 and labels cut to 18 characters.
         */
        fun photoGrid(items: List<Pair<Bitmap, String>>, maxItems: Int = 8, columns: Int = 4) {
            if (items.isEmpty()) return
            val gap = 7f
            val cellW = (CONTENT_W - gap * (columns - 1)) / columns
            val cellH = 90f
            val visible = items.take(maxItems)
            // Steps through start indices 0, 4, … for four columns. Each row calls ensure
            // separately, so a grid can break between rows but never inside one.
            for (index in visible.indices step columns) {
                ensure(cellH + 11f)
                visible.drop(index).take(columns).forEachIndexed { col, (bitmap, label) ->
                    val left = LEFT + col * (cellW + gap)
                    val rect = RectF(left, y, left + cellW, y + cellH)
                    fillPaint.color = Color.WHITE
                    strokePaint.color = BORDER
                    canvas.drawRoundRect(rect, 6f, 6f, fillPaint)
                    canvas.drawRoundRect(rect, 6f, 6f, strokePaint)
                    drawBitmapFit(bitmap, RectF(rect.left + 4f, rect.top + 4f, rect.right - 4f, rect.top + 68f), padding = 0f)
                    font(7f, true, MUTED)
                    canvas.drawText(label.take(18), rect.left + 5f, rect.top + 82f, textPaint)
                }
                // Each row advances 98 points (90 + 8), while ensure asked for 101.
                y += cellH + 8f
            }
        }

        /**
         * Fixed 49-point box with the key count and notes on one line each; notes are cut to 64
         * characters, with a default sentence when blank.
         */
        fun accessories(keysCount: Int, notes: String) {
            ensure(58f)
            val rect = RectF(LEFT, y, W - RIGHT, y + 49f)
            fillPaint.color = LIGHT
            strokePaint.color = BORDER
            canvas.drawRoundRect(rect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(rect, 7f, 7f, strokePaint)
            font(8.6f, true, BLACK)
            canvas.drawText("✓ Llaves entregadas: $keysCount", rect.left + 12f, rect.top + 18f, textPaint)
            font(8f, color = MUTED)
            canvas.drawText("Otros / observaciones: ${notes.ifBlank { "Sin accesorios adicionales registrados" }.take(64)}", rect.left + 12f, rect.top + 36f, textPaint)
            y += 58f
        }

        /**
         * Four clauses drawn 10 points apart from a baseline at 27, so the last sits at 57 inside
         * the 68-point box. Each clause is cut to 100 characters without wrapping.
         */
        fun terms(text: String) {
            ensure(78f)
            val rect = RectF(LEFT, y, W - RIGHT, y + 68f)
            fillPaint.color = LIGHT
            strokePaint.color = BORDER
            canvas.drawRoundRect(rect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(rect, 7f, 7f, strokePaint)
            font(8.3f, true, BLACK)
            canvas.drawText("TÉRMINOS Y CONDICIONES", rect.left + 10f, rect.top + 14f, textPaint)
            font(7.2f, color = MUTED)
            val terms = listOf(
                "1. El diagnóstico puede generar costos cuando así lo autorice el cliente.",
                "2. Los tiempos de reparación pueden variar por disponibilidad de refacciones.",
                "3. La unidad se recibe conforme a las condiciones y evidencias asentadas.",
                "4. ${text.ifBlank { "La garantía aplica únicamente al trabajo y piezas indicados en la nota de servicio." }}"
            )
            var yy = rect.top + 27f
            terms.forEach { term ->
                canvas.drawText(term.take(100), rect.left + 10f, yy, textPaint)
                yy += 10f
            }
            y += 77f
        }

        /**
         * Column x positions are absolute page coordinates and must stay aligned with tableRow:
         * quantity at 373, unit price at 410 and subtotal right-aligned at 563.
         */
        fun tableHeader() {
            ensure(22f)
            fillPaint.color = TABLE_HEADER
            canvas.drawRect(LEFT, y, W - RIGHT, y + 20f, fillPaint)
            strokePaint.color = BORDER
            canvas.drawRect(LEFT, y, W - RIGHT, y + 20f, strokePaint)
            font(7.7f, true, BLACK)
            canvas.drawText("Descripción", LEFT + 6f, y + 13f, textPaint)
            canvas.drawText("Cant.", 365f, y + 13f, textPaint)
            canvas.drawText("P. Unitario", 410f, y + 13f, textPaint)
            canvas.drawText("Subtotal", 505f, y + 13f, textPaint)
            y += 20f
        }

        /**
         * Each row reserves its own space, so a long table continues on the next page. The column
         * header appears only where tableHeader is called.
         */
        fun tableRow(description: String, quantity: Int, unitPrice: Double, subtotal: Double) {
            ensure(21f)
            strokePaint.color = BORDER
            canvas.drawRect(LEFT, y, W - RIGHT, y + 19f, strokePaint)
            font(7.7f, color = TEXT)
            canvas.drawText(description.take(48), LEFT + 6f, y + 13f, textPaint)
            canvas.drawText(quantity.toString(), 373f, y + 13f, textPaint)
            canvas.drawText(currencyFormat.format(unitPrice), 410f, y + 13f, textPaint)
            val subtotalText = currencyFormat.format(subtotal)
            // Right-aligned by measuring the formatted text: x = 595 − 26 − 6 − width.
            canvas.drawText(subtotalText, W - RIGHT - 6f - textPaint.measureText(subtotalText), y + 13f, textPaint)
            y += 19f
        }

        /**
         * A 219-point panel is right-aligned at x = 350. Normal rows are 21 points and the bold
         * total is 27, so the largest case with a discount is 21 × 3 + 27 = 90, within the 96
         * reserved.
         */
        fun totals(partTotal: Double, serviceTotal: Double, discount: Double, total: Double) {
            ensure(96f)
            val x = W - RIGHT - 219f
            val w = 219f
            var yy = y
            fun row(label: String, value: String, bold: Boolean = false) {
                val height = if (bold) 27f else 21f
                fillPaint.color = if (bold) RED else LIGHT
                canvas.drawRect(x, yy, x + w, yy + height, fillPaint)
                strokePaint.color = BORDER
                canvas.drawRect(x, yy, x + w, yy + height, strokePaint)
                font(if (bold) 10.5f else 8.1f, bold, if (bold) Color.WHITE else BLACK)
                canvas.drawText(label, x + 8f, yy + if (bold) 18f else 14f, textPaint)
                canvas.drawText(value, x + w - 8f - textPaint.measureText(value), yy + if (bold) 18f else 14f, textPaint)
                yy += height
            }
            row("Subtotal refacciones", currencyFormat.format(partTotal))
            row("Subtotal mano de obra", currencyFormat.format(serviceTotal))
            // The discount row appears only for a positive discount; zero or negative values leave
            // it out.
            if (discount > 0) row("Descuento", "-" + currencyFormat.format(discount))
            row("TOTAL", currencyFormat.format(total), true)
            y = yy + 8f
        }

        /**
         * Only the exact status "PAID" gets the paid colors and label. Any other value, including
         * different case, prints as PENDIENTE.
         */
        fun paymentStatus(status: String, method: String) {
            ensure(28f)
            val rect = RectF(LEFT, y, W - RIGHT, y + 22f)
            fillPaint.color = if (status == "PAID") 0xFFEFF8F1.toInt() else 0xFFFFF6E8.toInt()
            strokePaint.color = if (status == "PAID") 0xFFB8DFC0.toInt() else 0xFFF0D3A4.toInt()
            canvas.drawRoundRect(rect, 6f, 6f, fillPaint)
            canvas.drawRoundRect(rect, 6f, 6f, strokePaint)
            font(8.4f, true, BLACK)
            val label = if (status == "PAID") "PAGADO" else "PENDIENTE"
            canvas.drawText("Estado: $label     Método: $method", rect.left + 10f, rect.top + 15f, textPaint)
            y += 29f
        }

        /**
         * Prints a single line cut to 94 characters, with a default sentence for blank text.
         */
        fun observations(text: String) {
            ensure(48f)
            font(8.7f, true, BLACK)
            canvas.drawText("Observaciones:", LEFT + 4f, y + 11f, textPaint)
            font(8f, color = TEXT)
            canvas.drawText(text.ifBlank { "La motocicleta fue revisada y se entrega conforme al servicio descrito." }.take(94), LEFT + 4f, y + 27f, textPaint)
            y += 42f
        }

        /**
         * Draws two 102-point boxes, each (543 − 22) / 2 = 260.5 wide. The signature is fitted
         * only into the client box, between 7 and 65 points from its top and just above the line
         * at 70. Names are cut to 32 characters.
         */
        fun signatures(signature: Bitmap?, customerName: String, staffName: String, deliveryMode: Boolean) {
            ensure(118f)
            val gap = 22f
            val boxW = (CONTENT_W - gap) / 2f
            val clientRect = RectF(LEFT, y, LEFT + boxW, y + 102f)
            val staffRect = RectF(clientRect.right + gap, y, W - RIGHT, y + 102f)
            fillPaint.color = Color.WHITE
            strokePaint.color = BORDER
            canvas.drawRoundRect(clientRect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(clientRect, 7f, 7f, strokePaint)
            canvas.drawRoundRect(staffRect, 7f, 7f, fillPaint)
            canvas.drawRoundRect(staffRect, 7f, 7f, strokePaint)
            signature?.let { drawBitmapFit(it, RectF(clientRect.left + 12f, clientRect.top + 7f, clientRect.right - 12f, clientRect.top + 65f), padding = 0f) }
            strokePaint.color = 0xFF7E8792.toInt()
            canvas.drawLine(clientRect.left + 20f, clientRect.top + 70f, clientRect.right - 20f, clientRect.top + 70f, strokePaint)
            canvas.drawLine(staffRect.left + 20f, staffRect.top + 70f, staffRect.right - 20f, staffRect.top + 70f, strokePaint)
            font(7.8f, true, BLACK)
            canvas.drawText("Firma del cliente", clientRect.left + 20f, clientRect.top + 84f, textPaint)
            canvas.drawText(if (deliveryMode) "Entregado por" else "Recibido por", staffRect.left + 20f, staffRect.top + 84f, textPaint)
            font(7.2f, color = MUTED)
            canvas.drawText(customerName.take(32), clientRect.left + 20f, clientRect.top + 96f, textPaint)
            // With no session display name, the staff box shows the workshop name.
            canvas.drawText((staffName.ifBlank { displayWorkshopName(context, settings) }).take(32), staffRect.left + 20f, staffRect.top + 96f, textPaint)
            y += 112f
        }

        /**
         * A black band with a red segment from x = 384 to the right margin. Non-blank phone,
         * WhatsApp and address are joined with bullets and cut to 55 characters.
         */
        fun footer() {
            ensure(27f)
            fillPaint.color = BLACK
            canvas.drawRect(LEFT, y, W - RIGHT, y + 23f, fillPaint)
            fillPaint.color = RED
            canvas.drawRect(LEFT + 358f, y, W - RIGHT, y + 23f, fillPaint)
            val phoneText = listOf(settings.phone, settings.whatsapp, settings.address)
                .filter { it.isNotBlank() }
                .joinToString("  •  ")
            font(7.8f, color = Color.WHITE)
            canvas.drawText(phoneText.take(55), LEFT + 8f, y + 15f, textPaint)
            font(8f, true, Color.WHITE)
            canvas.drawText("Gracias por tu confianza", LEFT + 373f, y + 15f, textPaint)
            y += 27f
        }

        /**
         * Numbers and closes the last open page. Call it once, after the final block and before
         * writeTo.
         */
        fun finish() {
            drawPageNumber()
            doc.finishPage(page)
        }
    }
}
