/*
 * Builds a Spanish-language repair-order report as a PDF in the app cache directory and returns
 * that file. It first flattens the order, the optional lifecycle and cost objects, and five record
 * lists into (text, isTitle) lines, with newlines turned into spaces. It then draws those lines
 * onto 595x842-point pages, wrapping long text and opening a new page when the cursor passes 785.
 * Missing JSON fields print as empty text, and missing costs print as $0.00. The local helpers
 * newPage and write share the page, page number and y cursor.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.json.JSONObject
import java.io.File
import java.util.Locale

object LanOrderPdf {
    fun generate(
        context: Context,
        order: JSONObject,
        costs: JSONObject?,
        records: Map<String, List<JSONObject>>,
        lifecycle: JSONObject? = null
    ): File {
        val lines = mutableListOf<Pair<String, Boolean>>()
        fun add(value: String = "", title: Boolean = false) { lines.add(value.replace('\n', ' ') to title) }
        // Divides by 100 and formats with US grouping, so 123456 cents gives "$1,234.56".
        fun money(cents: Long): String = "$" + String.format(Locale.US, "%,.2f", cents / 100.0)

        add("MOTOTALLER CLIENTE", true)
        add("Expediente de orden de reparación", true)
        add("Identificador: ${order.optString("id")}")
        add("Cliente: ${order.optString("customer")}")
        add("Motocicleta: ${order.optString("motorcycle")}")
        add("Estatus: ${order.optString("status")}")
        add("Fecha: ${order.optString("date")}")
        add("Falla o solicitud: ${order.optString("description")}")
        add()
        add("FICHA DE INGRESO / AUTORIZACION / ENTREGA", true)
        if (lifecycle?.optBoolean("hasIntake") == true) {
            // A missing mileage defaults to -1 and is filtered out, so no mileage line is added.
            lifecycle.optInt("mileage", -1).takeIf { it >= 0 }?.let { add("Kilometraje: $it km") }
            add("Combustible: ${lifecycle.optString("fuel").replace('_', ' ')}")
            add("Estado al recibir: ${lifecycle.optString("conditionNotes")}")
            add("Accesorios: ${lifecycle.optString("accessories")}")
            add("Llaves: ${lifecycle.optString("keysReceived")}")
            // The authorization details appear only when authorizedAt is non-blank; otherwise the
            // report prints a single pending line, and delivery below works the same way.
            if (lifecycle.optString("authorizedAt").isNotBlank()) {
                add("Autoriza reparacion: ${lifecycle.optString("authorizedBy")}")
                add("Medio: ${lifecycle.optString("authorizationChannel")}")
                add("Fecha: ${lifecycle.optString("authorizedAt")}")
                add("Alcance: ${lifecycle.optString("authorizationNotes")}")
            } else add("Autorizacion: pendiente.")
            if (lifecycle.optString("deliveredAt").isNotBlank()) {
                add("Entregado a: ${lifecycle.optString("deliveredTo")}")
                add("Fecha de entrega: ${lifecycle.optString("deliveredAt")}")
                add("Observaciones de salida: ${lifecycle.optString("deliveryNotes")}")
            } else add("Entrega: pendiente.")
        } else add("Sin ficha de ingreso sincronizada.")
        add()
        add("RESUMEN FINANCIERO", true)
        add("Refacciones: ${money(costs?.optLong("partsCents") ?: 0L)}")
        add("Mano de obra: ${money(costs?.optLong("laborCents") ?: 0L)}")
        add("Total: ${money(costs?.optLong("totalCents") ?: 0L)}")
        add("Cobrado: ${money(costs?.optLong("paidCents") ?: 0L)}")
        add("Saldo: ${money(costs?.optLong("balanceCents") ?: 0L)}")
        add("Los movimientos pendientes del celular aún no están incluidos.")

        // The sections print in this fixed order, and each key selects both its records list and
        // its formatting branch in the when below.
        listOf(
            "listOrderNotes" to "DIAGNÓSTICOS, OBSERVACIONES Y TRABAJOS",
            "listOrderParts" to "REFACCIONES UTILIZADAS",
            "listOrderLabor" to "MANO DE OBRA",
            "listPayments" to "PAGOS RECIBIDOS",
            "listPhotos" to "REFERENCIA DE EVIDENCIAS FOTOGRÁFICAS"
        ).forEach { (key, title) ->
            add()
            add(title, true)
            val values = records[key].orEmpty()
            if (values.isEmpty()) add("Sin registros.")
            values.forEach { item ->
                val pending = if (item.optBoolean("pending")) "(Pendiente de sincronizar) " else ""
                // Every key not named in the when, which here is only listPhotos, falls to the
                // else branch and shows only the first 8 characters of the id.
                val text = when (key) {
                    "listOrderNotes" -> "${item.optString("kind")}: ${item.optString("note")}"
                    "listOrderParts" -> "${item.optString("name")} · Cantidad: ${item.optString("quantity")} · Unitario: ${money(item.optLong("priceCents"))}"
                    "listOrderLabor" -> "${item.optString("description")} · ${money(item.optLong("amountCents"))}"
                    "listPayments" -> "${item.optString("method")} · ${money(item.optLong("amountCents"))}"
                    else -> "${item.optString("category")} · ${item.optString("note")} · ID ${item.optString("id").take(8)}"
                }
                add("$pending$text")
            }
        }
        add()
        add("Documento generado desde MotoTaller Cliente. Datos sujetos a sincronización.")

        // The name uses only the first 8 characters of the id, so orders sharing that prefix
        // overwrite the same cached file.
        val file = File(context.cacheDir, "expediente_${order.optString("id").take(8)}.pdf")
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f }
        val titlePaint = Paint(paint).apply { textSize = 14f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        // y is the text baseline in points and is reset to 52 on each new page.
        var y = 52f
        fun newPage() {
            page?.let { document.finishPage(it) }
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
            y = 52f
        }
        fun write(value: String, title: Boolean) {
            val currentPaint = if (title) titlePaint else paint
            // A blank line becomes one space so the loop below still runs once and advances y,
            // which leaves a visible gap.
            var rest = if (value.isBlank()) " " else value
            if (page == null || y > 785f) newPage()
            while (rest.isNotEmpty()) {
                if (y > 785f) newPage()
                // 505 is the usable width after the 44-point left margin. The result is forced to
                // at least 1 so the loop always consumes text, even when a single character is too
                // wide.
                var count = currentPaint.breakText(rest, true, 505f, null).coerceAtLeast(1)
                // Prefer breaking at the last space that fits instead of mid-word.
                if (count < rest.length && count > 1) {
                    val space = rest.lastIndexOf(' ', count - 1)
                    // A space at index 4 or lower is ignored, so a very short first word doesn't
                    // force a tiny line; the measured count is used instead.
                    if (space > 4) count = space
                }
                page!!.canvas.drawText(rest.take(count).trimEnd(), 44f, y, currentPaint)
                y += if (title) 22f else 18f
                // trimStart drops the space left at the break so the next line doesn't start
                // indented.
                rest = rest.drop(count).trimStart()
            }
        }
        try {
            newPage()
            lines.forEach { write(it.first, it.second) }
            // The last open page must be finished before writeTo.
            page?.let { document.finishPage(it) }
            file.outputStream().use(document::writeTo)
        } finally {
            // The document is closed even if drawing or writing throws.
            document.close()
        }
        return file
    }
}
