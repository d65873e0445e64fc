package com.ralderel.mototaller

import android.graphics.Bitmap
import android.graphics.Color
import com.ralderel.mototaller.Stubs.address
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B3 reception and B4 catalog lists, through MainActivity against the LAN stand-in. */
@RunWith(RobolectricTestRunner::class)
class LanCatalogTest {
  /**
   * The first 8 characters of a UUID are hex digits only, so the tag fits in names and plates; the
   * app lists the plate in uppercase, hence tag.uppercase() when picking it.
   */
  private val tag = UUID.randomUUID().toString().take(8)


  /**
   * Fails with the full screen dump when the text has not appeared within the wait of 20 given to
   * waitForText.
   */
  private fun ScreenDriver.see(text: String) = assertTrue("Falta \"$text\":\n${dump()}", waitForText(text, 20))

  /** The stand-in's own protocol, as the workshop's other devices use it: seeds records and reads results. */
  private class Shop(val server: String) {
    // call sends no Authorization header for /auth/login, which is what lets this initializer run
    // before token has a value; building a Shop therefore needs the server to be up.
    private val token = call("/auth/login", JSONObject().put("user", "admin").put("password", "admin123")).getString("token")

    fun call(path: String, body: JSONObject): JSONObject {
      val c = URL("http://$server$path").openConnection() as HttpURLConnection
      c.requestMethod = "POST"; c.doOutput = true
      if (path != "/auth/login") c.setRequestProperty("Authorization", "Bearer $token")
      c.outputStream.use { it.write(body.toString().toByteArray()) }
      // Reading inputStream throws for an error status, so a rejected seed fails the test here
      // instead of returning the error body.
      return JSONObject(c.inputStream.bufferedReader().readText())
    }

    // A fresh requestId on every call keeps the server from treating two seeds as one repeated
    // request; answers the new record's id.
    fun add(action: String, vararg fields: Pair<String, Any>): String =
      call("/commands/mobile/$action", JSONObject(fields.toMap()).put("requestId", UUID.randomUUID().toString())).getString("id")

    fun rows(action: String, key: String, params: JSONObject = JSONObject()) = call("/queries/$action", params).getJSONArray(key)
      .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
  }

  private fun jpeg(color: Int) = File.createTempFile("foto", ".jpg").apply {
    deleteOnExit()
    val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
  }

  @Test
  fun receptionCreatesTheOrderWithTwoPhotos() {
    val shop = Shop(Stubs.lanServer)
    val owner = shop.add("addCustomer", "name" to "Cliente $tag")
    shop.add("addMotorcycle", "customerId" to owner, "brand" to "Italika", "model" to "FT150", "plate" to "P$tag")
    val app = ScreenDriver.start()
    app.signIn("recepcion", "recepcion123")
    app.tap("Recepción")
    app.waitUntil(20) { app.canTap("Seleccionar cliente *") }
    app.type("Buscar cliente *", tag); app.tap("Cliente $tag")
    app.tap("Seleccionar motocicleta *"); app.tap("Italika FT150 · P${tag.uppercase()}")
    app.type("Falla reportada *", "abc"); app.type("Condiciones de ingreso *", "Rayón en el tanque")
    // Submitting with a three-letter fault must be rejected with the form's own message before the
    // real values are typed.
    app.tap("Registrar recepción"); app.see("Describe la falla y las condiciones de ingreso.")
    app.type("Falla reportada *", "Falla $tag al arrancar"); app.type("Kilometraje", "12345")
    app.type("Accesorios, equipaje o documentos", "Casco")
    val picked = jpeg(Color.BLUE)
    app.tap("Cargar desde galería"); app.answerImageRequest(picked)
    app.tap("Tomar foto de recepción"); app.answerImageRequest(jpeg(Color.RED))
    app.see("Foto 2 lista")
    app.tap("Combustible: NO IDENTIFICADO"); app.tap("MEDIO")
    val image = picked.readBytes(); picked.delete() // the order is made, then its first photo can't be read
    // Expects an error naming the missing file; its bytes are restored next so the same form can
    // be submitted again.
    app.tap("Registrar recepción"); app.see(picked.name)
    picked.writeBytes(image)
    app.tap("Registrar recepción"); app.see("Recepción guardada.") // the same order, not a second one
    // single fails on zero or two matches, so this also proves the retry made no second order for
    // the customer.
    val order = shop.rows("listOrders", "ordersList").single { it.optString("customerName") == "Cliente $tag" }
    val life = shop.call("/queries/getOrderLifecycle", JSONObject().put("orderId", order.getString("id")))
    // Mileage comes back as a JSON number, hence the Int 12345 among the strings.
    assertEquals(listOf("Falla $tag al arrancar", "Rayón en el tanque", "Casco", "MEDIO", 12345),
      listOf(life["description"], life["conditionNotes"], life["accessories"], life["fuel"], life["mileage"]))
    assertEquals(2, shop.rows("listPhotos", "items").count { it.optString("orderId") == order.getString("id") })
  }

  @Test
  fun catalogListsSearchAndRefresh() {
    val shop = Shop(Stubs.lanServer)
    val owner = shop.add("addCustomer", "name" to "Cliente $tag")
    val bike = shop.add("addMotorcycle", "customerId" to owner, "brand" to "Vento", "model" to "M$tag")
    shop.add("addPart", "name" to "Balata $tag", "stock" to 3, "priceCents" to 15000)
    shop.call("/commands/reception/create", JSONObject().put("motorcycleId", bike).put("issue", "Falla $tag")
      .put("arrivalCondition", "Sin daños").put("fuelLevel", "LLENO"))
    val app = ScreenDriver.start()
    app.signIn("admin", "admin123")
    app.tap("Órdenes de reparación"); app.type("Buscar", tag); app.see("1 registros"); app.see("RECIBIDA")
    app.tap("Volver"); app.tap("Organización")
    for ((list, row) in listOf("Motocicletas" to "M$tag", "Refacciones" to "Balata $tag", "Clientes" to "Cliente $tag")) {
      app.tap(list); app.type("Buscar", tag); app.see("1 registros"); app.see(row)
      // Clientes is the last list and stays open, so the refresh below reloads it with the search
      // still applied.
      if (list != "Clientes") app.tap("Volver")
    }
    shop.add("addCustomer", "name" to "Otro cliente $tag")
    app.tap("Actualizar"); app.see("2 registros"); app.see("Otro cliente $tag")
  }

  @Test
  fun offlineListsShowTheCachedCopyWithQueuedRows() {
    // A server of its own, so stopping it cannot affect tests that use the shared one.
    val server = Stubs.lan()
    Shop(server.address).add("addCustomer", "name" to "Cliente $tag")
    val app = ScreenDriver.start()
    app.signIn("admin", "admin123", server.address)
    app.tap("Organización"); app.tap("Clientes"); app.see("1 registros")
    server.stop()
    app.tap("Actualizar")
    app.see("Sin conexión con Windows. Mostrando última consulta y capturas pendientes.")
    app.see("1 registros · copia local"); app.see("Cliente $tag")
    app.tap("Nuevo cliente"); app.type("Nombre del cliente *", "Sin red $tag"); app.tap("Guardar")
    app.see("2 registros · copia local")
    // The raw row text carries the pending flag of a customer that is only queued on the phone.
    assertTrue(app.dump(), app.texts().any { "Sin red $tag" in it && "\"pending\":true" in it })
    // Parts were never loaded while online, so there is no cached copy to fall back on.
    app.tap("Volver"); app.tap("Refacciones"); app.see("Sin copia disponible. Conéctate una vez al Wi-Fi del taller.")
  }
}
