/*
 * Tests the LAN outbox from queueing to delivery: rows are queued per LanProfile with enqueue,
 * sent in order by LanOutbox.syncDetailed, listed on the pending screen and sent by
 * LanSyncWorker's WorkManager jobs. Each test starts a server with Stubs.lan and signs in. It then
 * queues operations in which later rows point at the ids returned for earlier rows. Finally it
 * checks the SyncOutcome messages and flags, or each row's state and problem text. Stopping the
 * server partway turns later syncs into connection failures.
 */
package com.ralderel.mototaller

import android.content.Context
import com.ralderel.mototaller.Stubs.address
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import com.ralderel.mototaller.lan.LanSyncWorker
import com.ralderel.mototaller.lan.SyncOutcome
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** B8: the outbox screen, LanOutbox.syncDetailed's outcomes and LanSyncWorker's runs, against LAN stand-ins of their own. */
@RunWith(RobolectricTestRunner::class)
class LanOutboxTest {
  /**
   * A getter, so every use reads the application of the test that is running.
   */
  private val ctx: Context get() = RuntimeEnvironment.getApplication()
  private fun uid() = UUID.randomUUID().toString().take(8)
  /**
   * Returns enqueue's result, which later rows use as a reference (customerId, motorcycleId,
   * orderId) and which matches rows' id. The fields become a JSONObject through toMap, so a
   * repeated key keeps its last value.
   */
  private fun queue(p: LanProfile, action: String, vararg fields: Pair<String, Any>) =
    LanOutbox(ctx).use { it.enqueue(p, action, JSONObject(fields.toMap())) }
  private fun rows(p: LanProfile) = LanOutbox(ctx).use { it.pending(p) }
  /**
   * Runs syncDetailed inside runBlocking so the test thread gets the finished outcome. A fresh
   * LanConnection reads the stored profile, or finds none after a sign-out.
   */
  private fun sync() = runBlocking { LanOutbox.syncDetailed(ctx, LanConnection(ctx)) }
  /**
   * Waits up to 20 seconds of real time and fails with the whole screen's texts.
   */
  private fun ScreenDriver.see(text: String) = assertTrue("Falta \"$text\":\n${dump()}", waitForText(text, 20))
  /**
   * Counts only exact matches, so each rejected row shown on screen adds one.
   */
  private fun ScreenDriver.rejected() = texts().count { it == "Requiere revisión" }

  @Test
  fun pendingScreenSyncsShowsRejectionsRetriesPermissionsAndDiscards() {
    val server = Stubs.lan()
    val app = ScreenDriver.start()
    app.signIn("recepcion", "recepcion123", server.address)
    val p = LanConnection(ctx).currentProfile()!!
    val name = "Ana ${uid()}"
    // Two rows: the customer, then a motorcycle that points at it.
    val bike = queue(p, "addMotorcycle", "customerId" to queue(p, "addCustomer", "name" to name), "brand" to "Italika", "model" to "FT150")
    val order = queue(p, "addOrder", "motorcycleId" to bike, "description" to "No enciende", "conditionNotes" to "Rayones")
    // With the order and these two, five rows are queued, matching the count the screen shows
    // next.
    queue(p, "setOrderStatus", "orderId" to order, "status" to "DIAGNOSTICO", "expectedStatus" to "LISTA") // stale: 409
    queue(p, "addPart", "name" to "Bujía", "stock" to 3, "priceCents" to 5000) // not for a receptionist: 403
    app.tap("Configuración"); app.tap("Pendientes de sincronizar")
    app.see("5 operaciones sin confirmar"); app.see("Nuevo cliente: $name"); app.see("Cambio de estado: DIAGNOSTICO")
    app.tap("Sincronizar ahora")
    // Customer, motorcycle and order are accepted. The stale status change and the part are
    // rejected, so none stay pending.
    app.see("3 enviados. 2 requieren revisión; 0 pendientes.")
    app.see("2 operaciones sin confirmar"); app.see("ya está en RECIBIDA"); app.see("Sin permiso")
    assertEquals(2, app.rejected())
    server.stop() // the requeued permission rejection then meets no server: it stays queued, no longer rejected
    app.tap("Reintentar rechazados por permisos")
    // The retried row meets the stopped server, so the outcome reports the connection failure
    // instead of a rejection.
    app.see("0 enviados. La conexión falló; Windows recibirá los pendientes al reconectarse.")
    app.see("No se pudo conectar")
    // Only the stale status change is still shown as rejected.
    assertEquals(1, app.rejected())
    assertFalse(app.texts().any { "Sin permiso" in it })
    // Removing it leaves just the requeued permission row.
    app.tap("Eliminar de la cola"); app.tap("Eliminar")
    app.see("1 operaciones sin confirmar")
    assertEquals(0, app.rejected())
  }

  @Test
  fun syncSendsInOrderHoldsBackBehindARejectedRowAndStopsAtATransportFailure() {
    val server = Stubs.lan()
    val p = LanConnection(ctx).signIn(server.address, "recepcion", "recepcion123")
    // With nothing queued, the outcome carries only this message.
    assertEquals("Todos los cambios están sincronizados.", sync().message)
    queue(p, "addMotorcycle", "customerId" to queue(p, "addCustomer", "name" to "Luis ${uid()}"), "brand" to "Vento", "model" to "R")
    // Compared as a whole, so every flag and count other than sent must keep its default.
    assertEquals(SyncOutcome("2 operaciones sincronizadas con Windows.", sent = 2), sync())
    val bad = queue(p, "addCustomer", "name" to "L") // 400 VALIDATION
    val held = queue(p, "addMotorcycle", "customerId" to bad, "brand" to "Vento", "model" to "R")
    // The invalid customer is rejected. The motorcycle that points at it is held back as pending
    // rather than sent.
    assertEquals(SyncOutcome("0 enviados. 1 requieren revisión; 1 pendientes.", failed = 1), sync())
    // pending lists rows in the order they were queued.
    assertEquals(listOf(bad to "ERROR", held to "PENDING"), rows(p).map { it.id to it.state })
    assertEquals("Escribe el nombre del cliente (mínimo 2 caracteres).", rows(p)[0].problem)
    assertNull(rows(p)[1].problem) // held back, never sent
    val first = queue(p, "addCustomer", "name" to "Eva ${uid()}")
    val next = queue(p, "addCustomer", "name" to "Sol ${uid()}")
    server.stop()
    // failed counts the one row that met the failure. retryLater asks for another attempt.
    val lost = SyncOutcome("0 enviados. La conexión falló; Windows recibirá los pendientes al reconectarse.", retryLater = true, failed = 1)
    assertEquals(lost, sync())
    val left = rows(p).associateBy { it.id }
    assertEquals("PENDING", left.getValue(first).state)
    // The row that met the failure keeps PENDING but records the connection error as its problem.
    assertTrue(left.getValue(first).problem!!.startsWith("No se pudo conectar con el servidor del taller"))
    assertEquals("PENDING" to null, left.getValue(next).let { it.state to it.problem }) // the pass stopped before it
  }

  @Test
  fun unreadableRowsNeitherStopTheSyncNorTheLists() {
    val server = Stubs.lan()
    val p = LanConnection(ctx).signIn(server.address, "recepcion", "recepcion123")
    val broken = listOf(queue(p, "setOrderStatus", "orderId" to "x", "status" to "LISTA"), queue(p, "addCustomer", "name" to "Rota"))
    // Overwrites both payloads in the outgoing table with text that is not valid JSON.
    LanOutbox(ctx).use { o -> broken.forEach { o.writableDatabase.execSQL("UPDATE outgoing SET payload='{' WHERE id=?", arrayOf(it)) } }
    // Both unreadable rows are counted as needing review, and the pass still finishes.
    assertEquals("0 enviados. 2 requieren revisión; 0 pendientes.", sync().message)
    val bike = queue(p, "addMotorcycle", "customerId" to queue(p, "addCustomer", "name" to "Ana ${uid()}"), "brand" to "Italika", "model" to "FT150")
    val order = queue(p, "addOrder", "motorcycleId" to bike, "description" to "No enciende", "conditionNotes" to "Rayones")
    queue(p, "setOrderStatus", "orderId" to order, "status" to "DIAGNOSTICO", "expectedStatus" to "RECIBIDA")
    // The four new rows are sent in order while the two broken ones stay in review.
    assertEquals("4 enviados. 2 requieren revisión; 0 pendientes.", sync().message)
    // No queued row adds a customer to the local list: the sent rows have left the queue and the
    // broken customer's payload cannot be read.
    assertEquals(0, LanOutbox(ctx).use { it.withLocalPending(p, "listCustomers", null) }.getJSONArray("customers").length())
    server.stop()
  }

  @Test
  fun expiredSessionKeepsTheRowAndAsksForSignIn() {
    // Starts the server with a one-second session lifetime.
    val server = Stubs.lan("--session-ttl", "1")
    val client = LanConnection(ctx)
    val p = client.signIn(server.address, "empleado", "empleado123")
    queue(p, "addCustomer", "name" to "Rosa ${uid()}")
    Thread.sleep(2500) // past the stand-in's one-second session
    // The first sync after expiry reports needsLogin, and the row is kept.
    assertEquals(SyncOutcome("0 enviados. Inicia sesión para continuar.", needsLogin = true), sync())
    // That sync also cleared the stored profile.
    assertNull(client.currentProfile())
    // With no profile, sync answers before sending anything.
    assertEquals(SyncOutcome("Inicia sesión para enviar los cambios guardados.", needsLogin = true), sync())
    client.signIn(server.address, "empleado", "empleado123")
    // After signing in again, the kept row goes out.
    assertEquals("1 operaciones sincronizadas con Windows.", sync().message)
    server.stop()
  }

  @Test
  fun workerSendsOnItsImmediateAndPeriodicRunsAndRetriesWithoutServer() {
    val server = Stubs.lan()
    val app = ScreenDriver.start()
    app.signIn("recepcion", "recepcion123", server.address)
    val p = LanConnection(ctx).currentProfile()!!
    val wm = WorkManager.getInstance(ctx)
    val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
    fun count() = LanOutbox(ctx).use { it.count(p) }
    // Finds the single unfinished job of the unique work name; single throws if there is none or
    // more than one. The job's constraints, and optionally its period delay, are marked met. The
    // test then waits up to 20 seconds for [done].
    fun run(name: String, periodDelay: Boolean = false, done: (WorkInfo) -> Boolean) {
      val id = wm.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
      driver.setAllConstraintsMet(id)
      if (periodDelay) driver.setPeriodDelayMet(id)
      assertTrue("$name: ${wm.getWorkInfoById(id).get()}", app.waitUntil(20) { done(wm.getWorkInfoById(id).get()!!) })
    }
    queue(p, "addCustomer", "name" to "Ya ${uid()}")
    run("mototaller-lan-outbox-now") { it.state == WorkInfo.State.SUCCEEDED } // enqueued on resume, waiting for the network
    assertEquals(0, count())
    queue(p, "addCustomer", "name" to "Luego ${uid()}")
    // A periodic job goes back to ENQUEUED after a run instead of SUCCEEDED, so the emptied outbox
    // is what shows the run happened.
    run("mototaller-lan-outbox") { count() == 0 && it.state == WorkInfo.State.ENQUEUED } // first period
    queue(p, "addCustomer", "name" to "Después ${uid()}")
    // A periodic job's later runs also need its period delay marked met.
    run("mototaller-lan-outbox", periodDelay = true) { count() == 0 && it.state == WorkInfo.State.ENQUEUED }
    server.stop()
    queue(p, "addCustomer", "name" to "Sin red ${uid()}")
    LanSyncWorker.now(ctx)
    // With no server, the immediate job is retried: it returns to ENQUEUED after one attempt.
    run("mototaller-lan-outbox-now") { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
    // The unsent row is still queued.
    assertEquals(1, count())
  }
}
