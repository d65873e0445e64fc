package com.ralderel.mototaller

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Writes records straight to the shared LAN stand-in as admin, for tests that start from an existing order. */
internal class OrderSeed {
  /**
   * Reading inputStream throws on an error status, so a rejected seed fails at once.
   */
  private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
    val http = URL("http://${Stubs.lanServer}$path").openConnection() as HttpURLConnection
    http.requestMethod = "POST"; http.doOutput = true
    token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
    http.outputStream.use { it.write(body.toString().toByteArray()) }
    return JSONObject(http.inputStream.bufferedReader().readText())
  }

  /**
   * Declared after post and filled at construction; the login call passes no token.
   */
  private val token = post("/auth/login", JSONObject().put("user", "admin").put("password", "admin123")).getString("token")

  /**
   * put adds requestId to the caller's own JSONObject, using a fresh UUID so each seed counts as a
   * new request; answers the new record's id.
   */
  fun add(action: String, body: JSONObject): String =
    post("/commands/mobile/$action", body.put("requestId", UUID.randomUUID().toString()), token).getString("id")

  /** Customer "Cliente [tag]", motorcycle "Marca Modelo [tag]" and an order for them; answers the order's id. */
  fun order(tag: String): String {
    val customer = add("addCustomer", JSONObject().put("name", "Cliente $tag"))
    val bike = add("addMotorcycle", JSONObject().put("customerId", customer).put("brand", "Marca").put("model", "Modelo $tag"))
    // Answers the id of the order created for that motorcycle.
    return add("addOrder", JSONObject().put("motorcycleId", bike).put("description", "Falla $tag").put("conditionNotes", "Rayón"))
  }
}

/** B6 order file and B7 photo evidence, through LanHome against the LAN stand-in. */
@RunWith(RobolectricTestRunner::class)
class LanOrderFileTest {
  private val u = UUID.randomUUID().toString().take(8)
  private lateinit var d: ScreenDriver
  /**
   * One 64×48 solid blue JPEG, reused as both the seeded photo and the picked one.
   */
  private val jpeg = File.createTempFile("evidencia", ".jpg").apply {
    deleteOnExit()
    outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
  }

  /**
   * Each text must be contained in some shown text, not equal to it.
   */
  private fun has(vararg texts: String) = texts.forEach { text -> assertTrue("$text en:\n${d.dump()}", d.texts().any { text in it }) }

  /** The order file's image dialog shows the picture; [titles] photo cards are titled like its description. */
  private fun imageShown(titles: Int) =
    "Imagen de la motocicleta" in d.texts() && d.texts().count { it == "Evidencia de la motocicleta" } == titles + 1

  @Test
  fun orderFileShowsTheRecordsTheImageAndExportsThePdf() {
    val seed = OrderSeed()
    val order = seed.order(u)
    val part = seed.add("addPart", JSONObject().put("name", "Balata $u").put("stock", 4).put("priceCents", 12000))
    seed.add("usePart", JSONObject().put("orderId", order).put("partId", part).put("quantity", 2))
    seed.add("addLabor", JSONObject().put("orderId", order).put("description", "Ajuste $u").put("amountCents", 45000))
    seed.add("addOrderNote", JSONObject().put("orderId", order).put("note", "Nota $u").put("kind", "TRABAJO"))
    seed.add("addPhoto", JSONObject().put("orderId", order).put("category", "ENTREGA").put("note", "Foto $u")
      .put("photoBase64", Base64.getEncoder().encodeToString(jpeg.readBytes())))
    seed.add("authorizeRepair", JSONObject().put("orderId", order).put("authorizedBy", "Ana $u").put("authorizationChannel", "WHATSAPP"))
    d = ScreenDriver.start()
    d.signIn("recepcion", "recepcion123")
    d.openOrder(u)
    // Labor 450.00 plus two parts at 120.00 (240.00) gives 690.00.
    assertTrue(d.dump(), d.waitForText("Total estimado: $690.00"))
    has("Expediente de orden", "Orden $order", "Estado: RECIBIDA", "Mano de obra: $450.00", "Refacciones: $240.00", "Nota $u",
      "Ajuste $u", "1 · $450.00", "Balata $u", "2 · $120.00", "ENTREGA", "Foto $u", "Reparación autorizada por Ana $u (WHATSAPP)",
      "Recepción OT-", "Fotografía de evidencia (ENTREGA)", "Cambiar estado", "Autorizar reparación", "Entregar motocicleta")
    d.go("Ver imagen")
    // With no photo cards titled like the description, only the dialog's own text counts, hence
    // imageShown(0).
    assertTrue(d.dump(), d.waitUntil { imageShown(0) })
    d.go("Cerrar", "Exportar expediente")
    var chooser: Intent? = null
    // nextStartedActivity is taken off the queue on each poll, so the loop keeps the latest intent
    // until one is a chooser.
    assertTrue(d.waitUntil { chooser = shadowOf(d.activity).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER })
    @Suppress("DEPRECATION") val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("application/pdf", send.type)
    @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("content", uri.scheme)
    // Every PDF file starts with the bytes %PDF.
    assertEquals("%PDF", String(d.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }, 0, 4))
  }

  @Test
  fun photoEvidenceIsQueuedSyncedAndShownInTheGallery() {
    OrderSeed().order(u)
    d = ScreenDriver.start()
    d.signIn("mecanico", "mecanico123")
    d.openOrder(u)
    d.go("Agregar evidencia")
    // Saving is not offered before a picture is chosen.
    assertFalse(d.canTap("Guardar en este celular"))
    d.go("Elegir de la galería"); d.answerImageRequest(jpeg)
    assertTrue(d.waitForText("Fotografía seleccionada"))
    d.go("Categoría: RECEPCION", "DIAGNOSTICO"); d.type("Nota (opcional)", "Foto $u"); d.go("Guardar en este celular")
    assertTrue(d.dump(), d.waitForText("Fotografía guardada en el celular y lista para sincronizar."))
    has("DIAGNOSTICO", "Pendiente de confirmar por el taller")
    d.go("Ver imagen")
    // The new photo card now adds one more title, hence imageShown(1).
    assertTrue(d.dump(), d.waitUntil { imageShown(1) })
    d.go("Cerrar"); d.home(); d.go("Configuración", "Enviar información pendiente")
    // The single saved photo is the only pending operation.
    assertTrue(d.dump(), d.waitForText("1 operaciones sincronizadas con Windows.", 30))
    d.home(); d.go("Organización", "Evidencias", "Cliente $u")
    assertTrue(d.dump(), d.waitForText("1 fotografías"))
    has("DIAGNOSTICO", "Foto $u")
    d.go("Foto $u")
    assertTrue(d.dump(), d.waitUntil { d.texts().count { it == "Fotografía de la orden" } == 2 })
  }
}
