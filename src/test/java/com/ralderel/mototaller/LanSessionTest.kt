package com.ralderel.mototaller

import com.ralderel.mototaller.Stubs.address
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B1 sign-in, B2 LanHome and B9 LAN settings, through MainActivity against the LAN stand-in. */
@RunWith(RobolectricTestRunner::class)
class LanSessionTest {
  private fun ScreenDriver.see(text: String) = assertTrue("Falta \"$text\":\n${dump()}", waitForText(text, 20))

  /** Queues a new customer through Organización → "Nuevo cliente"; it stays in the outbox until a sync. */
  private fun ScreenDriver.queueCustomer() {
    tap("Organización"); tap("Nuevo cliente")
    type("Nombre del cliente *", "Cliente ${UUID.randomUUID()}"); tap("Guardar")
    see("Registro guardado."); tap("Volver")
  }

  @Test
  fun signInKeepsTheProfileAndShowsTheServersRejection() {
    val app = ScreenDriver.start()
    app.type("Dirección del servidor", Stubs.lanServer); app.type("Usuario", "mecanico"); app.type("Contraseña", "otra")
    app.tap("Iniciar sesión")
    app.see("Usuario o contraseña incorrectos.")
    app.signIn("mecanico", "mecanico123")
    app.see("Rol: MECHANIC")
    assertEquals(LanProfile("MECHANIC", "mecanico", "http://${Stubs.lanServer}"), LanConnection(app.activity).currentProfile())
  }

  @Test
  fun homeShowsConnectionStatePendingCountAndMenu() {
    val server = Stubs.lan()
    val app = ScreenDriver.start()
    app.signIn("empleado", "empleado123", server.address)
    app.see("● Conectado al servidor"); app.see("Sin movimientos pendientes")
    listOf("Recepción", "Órdenes de reparación", "Organización", "Configuración").forEach { assertTrue(it, app.canTap(it)) }
    server.stop()
    app.queueCustomer() // a save reloads home, which pings the server again at once
    app.see("● Sin conexión con el servidor"); app.see("1 movimientos pendientes de enviar")
  }

  @Test
  fun settingsSendPendingCheckForUpdatesAndSignOut() {
    val app = ScreenDriver.start() // its start-up check finds nothing published
    app.signIn("admin", "admin123")
    app.queueCustomer()
    app.tap("Configuración"); app.see("1 movimientos pendientes de enviar")
    app.tap("Enviar información pendiente")
    app.see("1 operaciones sincronizadas con Windows."); app.see("Sin movimientos pendientes")
    assertFalse(app.texts().any { "Actualización disponible" in it })
    Stubs.updates() // now a newer release is published
    app.tap("Buscar actualizaciones"); app.see("Actualización disponible")
    app.tap("Más tarde")
    app.tap("Cerrar sesión"); app.see("Conectar con el servidor del taller")
    assertNull(LanConnection(app.activity).currentProfile())
  }
}
