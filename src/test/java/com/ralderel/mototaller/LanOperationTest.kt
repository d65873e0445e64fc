package com.ralderel.mototaller

import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.lan.LanOutbox
import com.ralderel.mototaller.ui.canPerform
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B5: LanOperationForm through LanHome against the LAN stand-in; the chain also reads the order file (B6) back. */
@RunWith(RobolectricTestRunner::class)
class LanOperationTest {
  private val u = UUID.randomUUID().toString().take(8)
  /**
   * Each test assigns the driver before any helper uses it.
   */
  private lateinit var d: ScreenDriver

  /** Fills the open form and saves it: it closes once the record is queued. */
  private fun save(vararg fields: Pair<String, String>) {
    fields.forEach { (label, value) -> d.type(label, value) }
    d.tap("Guardar")
    // Guardar disappearing means the form closed, which happens only once the record is queued.
    assertTrue(d.dump(), d.waitUntil { !d.canTap("Guardar") })
  }

  private fun sync(outcome: String) {
    d.home(); d.go("Configuración", "Enviar información pendiente")
    // The outcome text names how many operations were sent, and the wait allows 30 for it.
    assertTrue(d.dump(), d.waitForText(outcome, 30))
  }

  /** The queued body of [action], as the sync will send it. */
  private fun queued(action: String): JSONObject = LanOutbox(d.activity).use { outbox ->
    JSONObject(outbox.pending(LanConnection(d.activity).currentProfile()!!).single { it.action == action }.json)
  }

  @Test
  fun operationFormsQueueTheChainAndTheSyncSendsIt() {
    d = ScreenDriver.start()
    d.signIn("admin", "admin123")
    d.go("Organización", "Nuevo cliente"); save("Nombre del cliente *" to "Cliente $u", "Teléfono" to "555 0101")
    d.go("Nueva motocicleta", "Propietario: seleccionar obligatorio")
    d.type("Buscar", u); d.go("Cliente $u"); save("Marca *" to "Honda", "Modelo *" to "CB $u", "Placa" to "abc12")
    d.home(); d.go("Órdenes de reparación", "Nueva recepción", "Cliente: seleccionar obligatorio")
    d.type("Buscar", u); d.go("Cliente $u", "Motocicleta: seleccionar", "Honda CB $u")
    save("Falla o solicitud del cliente *" to "No enciende $u", "Kilometraje (opcional)" to "12000",
      "Condiciones y daños visibles al recibir *" to "Rayón en tanque")
    d.home(); d.go("Organización", "Refacciones", "Nueva refacción")
    save("Nombre de refacción *" to "Balata $u", "Existencias iniciales" to "5", "Precio de venta ($ MXN)" to "150.50")
    // 150.50 pesos is queued as 15050 cents, and no decimal price field is sent alongside it.
    queued("addPart").let { assertEquals(15050L, it.getLong("priceCents")); assertFalse(it.has("price")) }
    // Four queued records: customer, motorcycle, reception and part.
    sync("4 operaciones sincronizadas con Windows.")

    d.openOrder(u)
    d.go("Agregar nota", "Tipo de nota: OBSERVACION", "DIAGNOSTICO"); save("Nota de diagnóstico, trabajo u observación *" to "Nota $u")
    d.go("Cambiar estado", "Nuevo estado: RECIBIDA", "LISTA"); save()
    d.go("Utilizar refacción", "Refacción: seleccionar obligatorio"); d.type("Buscar", u); d.go("Balata $u"); save("Cantidad usada" to "2")
    // A comma decimal is accepted: 350,5 is queued as 35050 cents, which is checked below.
    d.go("Registrar mano de obra"); save("Trabajo realizado *" to "Afinación $u", "Costo mano de obra ($ MXN)" to "350,5")
    d.go("Registrar pago", "Forma de pago: EFECTIVO", "TRANSFERENCIA"); save("Importe del pago ($ MXN)" to "100.25")
    d.go("Autorizar reparación", "Medio de autorización: PRESENCIAL", "TELEFONO"); save("Persona que autoriza *" to "Ana $u")
    d.go("Entregar motocicleta"); save("Nombre de quien recibe la moto *" to "Luis $u")
    assertTrue(d.texts().any { "Pendiente de confirmar por el taller" in it })
    assertEquals(35050L, queued("addLabor").getLong("amountCents"))
    assertEquals(10025L, queued("addPayment").getLong("amountCents"))
    // Seven records: note, status change, part use, labor, payment, authorization and delivery.
    sync("7 operaciones sincronizadas con Windows.")

    d.openOrder(u)
    // Labor 350.50 plus two parts at 150.50 (301.00) gives 651.50; the 100.25 payment is not
    // subtracted.
    assertTrue(d.dump(), d.waitForText("Total estimado: $651.50"))
    listOf("Estado: ENTREGADA", "Nota $u", "Afinación $u", "1 · $350.50", "Balata $u", "2 · $150.50", "Refacciones: $301.00",
      "Nota (DIAGNOSTICO): Nota $u", "Estado: RECIBIDA → LISTA", "Pago TRANSFERENCIA: $100.25",
      "Reparación autorizada por Ana $u (TELEFONO)", "Entregada a Luis $u")
      .forEach { text -> assertTrue(text, d.texts().any { text in it }) }
  }

  @Test
  fun rolesSeeOnlyTheOperationsTheyMayPerform() {
    // The four direct checks use role strings in different letter cases.
    assertTrue(canPerform("admin", "anyAction"))
    assertTrue(canPerform("Mechanic", "usePart"))
    assertFalse(canPerform("RECEPTIONIST", "addPayment"))
    assertFalse(canPerform("GUEST", "addPhoto"))
    // Seeded as admin through OrderSeed, so both roles below open the same existing order.
    OrderSeed().order(u)
    val buttons = listOf("Cambiar estado", "Agregar nota", "Registrar mano de obra", "Utilizar refacción", "Registrar pago",
      "Autorizar reparación", "Entregar motocicleta")
    d = ScreenDriver.start()
    d.signIn("mecanico", "mecanico123")
    d.go("Organización")
    assertTrue(d.texts().contains("Este usuario no tiene permisos para dar altas. Revísalos en ZRQ Windows."))
    assertFalse(d.canTap("Nuevo cliente") || d.canTap("Nueva motocicleta"))
    d.go("Refacciones"); d.waitForText("registros"); assertFalse(d.canTap("Nueva refacción"))
    d.openOrder(u); d.waitForText("Agregar evidencia")
    // filter keeps the list's order, so this checks both which buttons are tappable and that they
    // are exactly the first four.
    assertEquals(buttons.take(4), buttons.filter { d.canTap(it) })
    d.home(); d.go("Configuración", "Cerrar sesión")
    d.signIn("empleado", "empleado123")
    d.go("Organización")
    assertTrue(d.canTap("Nuevo cliente") && d.canTap("Nueva motocicleta"))
    assertFalse(d.texts().any { "no tiene permisos" in it })
    d.openOrder(u); d.waitForText("Agregar evidencia")
    // The employee can add catalog records but, on the order, can only add notes.
    assertEquals(listOf("Agregar nota"), buttons.filter { d.canTap(it) })
  }

  @Test
  fun formsShowTheirOwnMessagesAndQueueNothing() {
    d = ScreenDriver.start()
    d.signIn("admin", "admin123")
    d.go("Organización", "Nuevo cliente", "Guardar")
    assertTrue(d.waitForText("Escribe el nombre del cliente (mínimo 2 caracteres)."))
    d.go("Cancelar", "Refacciones", "Nueva refacción")
    d.type("Nombre de refacción *", "Filtro $u")
    // A non-numeric price, a negative price and a non-numeric stock, each typed over the previous
    // values and expected to give its own message.
    for ((stock, price, message) in listOf(Triple("1", "doce", "Escribe un importe válido."),
        Triple("1", "-3", "Importe fuera de rango."), Triple("uno", "3", "Existencias inválidas."))) {
      d.type("Existencias iniciales", stock); d.type("Precio de venta ($ MXN)", price); d.tap("Guardar")
      assertTrue(message, d.waitForText(message))
    }
    d.go("Cancelar")
    // Nothing reached the outbox for the signed-in profile.
    assertEquals(0, LanOutbox(d.activity).use { it.count(LanConnection(d.activity).currentProfile()!!) })
  }
}

