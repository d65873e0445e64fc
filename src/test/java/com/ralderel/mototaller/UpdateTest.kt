package com.ralderel.mototaller

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ralderel.mototaller.update.UpdateRelease
import com.ralderel.mototaller.update.UpdateRepository
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs A3 and A4 (update check and install) and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  private var host: HttpServer? = null

  @After fun stopHost() { host?.stop(0) }

  /** An update host of the test's own on 127.0.0.1 as mototaller.updates.root; [answer] serves every request. */
  private fun host(answer: (HttpExchange) -> Unit) {
    host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Closing in finally ends each exchange even when answer throws, so the client is not left
      // waiting.
      createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
      // Cached threads let one request be held, as the half-sent APK below is, while others are
      // still served.
      executor = Executors.newCachedThreadPool()
      start()
      System.setProperty("mototaller.updates.root", "http://127.0.0.1:${address.port}/r")
      // Tells Stubs.defaultUpdates that this test chose its update host.
      System.setProperty("mototaller.updates.app", "${System.identityHashCode(app)}")
    }
  }

  private fun HttpExchange.reply(body: ByteArray) {
    sendResponseHeaders(200, body.size.toLong())
    responseBody.write(body)
  }

  /**
   * A published manifest for versionCode 18 with a valid-looking name, a 2,000,000-byte size and a
   * lowercase hash; each change replaces the key it names, since the later pair wins in the map
   * sum.
   */
  private fun release(vararg changes: Pair<String, Any>) = JSONObject(mapOf("published" to true, "versionCode" to 18,
    "version" to "0.10.14", "filename" to "MotoTaller-Cliente-Preview-0.10.14.apk", "sizeBytes" to 2_000_000,
    "sha256" to "ab".repeat(32)) + changes).toString().toByteArray()

  /**
   * Pauses and resumes the activity, the step after which the tests expect a new check or the
   * installer, then lets the screen settle.
   */
  private fun resume(d: ScreenDriver) {
    InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(d.activity); callActivityOnResume(d.activity) }
    d.settle()
  }

  @Test fun newerReleaseIsOfferedAndWorkerNotifies() {
    Stubs.updates("--version-code", "17")
    assertFalse(ScreenDriver.start().waitForText("Actualización disponible", 3))
    Stubs.updates()
    val d = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    assertTrue(d.dump(), d.waitForText("Actualización disponible", 20))
    d.tap("Más tarde")
    assertFalse(d.dump(), d.texts().any { "Actualización disponible" in it })
    val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    // Declining leaves no notification; one is posted only once the periodic check runs with its
    // constraints met and the permission granted.
    assertEquals(0, notices.size())
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mototaller-update-check").get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(check.id)
    assertTrue(d.waitUntil(20) {
      notices.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Actualización disponible" }
    })
  }

  @Test fun updateDownloadsVerifiesAndOpensInstaller() {
    val stub = Stubs.updates()
    val root = System.getProperty("mototaller.updates.root")
    val apk = File(stub.getValue("UPDATE_APK"))
    val bytes = apk.readBytes()
    val half = CountDownLatch(1)
    // The stand-in's release, its APK held at half way until the test has seen the percent.
    host { ex ->
      if (ex.requestURI.path.endsWith("/release-info.json")) ex.reply(URL("$root/release-info.json").readBytes())
      else {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes, 0, bytes.size / 2)
        ex.responseBody.flush()
        // Holds the second half until the test has seen a percentage, or for at most 30 s.
        half.await(30, TimeUnit.SECONDS)
        ex.responseBody.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
      }
    }
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val cache = File(app.cacheDir, "verified_updates").apply { mkdirs() }
    // An older cached APK dated 1,000,000 ms after the epoch; after the download the cache must
    // hold only the new file.
    File(cache, "MotoTaller-Cliente-Preview-0.10.12.apk").apply { writeText("old"); setLastModified(1_000_000L) }
    val d = ScreenDriver.start()
    assertTrue(d.dump(), d.waitForText("Actualización disponible", 20))
    d.tap("Actualizar")
    // Matches 1% to 99%, so progress is read while the host still holds back the second half.
    assertTrue(d.dump(), d.waitUntil(20) { d.texts().any { Regex("Descargando… [1-9][0-9]?%").containsMatchIn(it) } })
    half.countDown()
    val started = shadowOf(d.activity)
    // Without permission to install packages, the first screen opened is the unknown-sources
    // settings for this package; once it is granted, the resume opens the installer.
    assertTrue(d.dump(), d.waitUntil(30) { started.peekNextStartedActivity() != null })
    val settings = started.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    assertEquals(listOf(apk.name), cache.list()!!.toList())
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    resume(d)
    val install = started.nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    // The installer gets a content Uri under the app's own FileProvider authority with a read
    // grant, not a file path.
    assertEquals("content://${app.packageName}.files", "${install.data!!.scheme}://${install.data!!.authority}")
    assertEquals("application/vnd.android.package-archive", install.type)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertFalse(d.texts().any { "Actualización disponible" in it })
  }

  private fun refusal(vararg args: String, installedCert: ByteArray? = null): String {
    Stubs.updates(*args)
    if (installedCert != null) shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      ArchiveSigningShadow.signedBy(listOf(installedCert))
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val d = ScreenDriver.start()
    assertTrue(d.dump(), d.waitForText("Actualización disponible", 20))
    d.tap("Actualizar")
    assertTrue(d.dump(), d.waitForText("No se pudo actualizar", 30))
    assertNull(shadowOf(d.activity).nextStartedActivity)
    return d.texts().first { it.startsWith("No se pudo actualizar") }
  }

  @Test fun corruptDownloadIsRefused() =
    assertEquals("No se pudo actualizar: La integridad del archivo no coincide", refusal("--corrupt"))

  /**
   * Installing the app as signed by another certificate makes the downloaded APK's signer differ
   * from the installed one.
   */
  @Test fun apkSignedByAnotherKeyIsRefused() = assertEquals(
    "No se pudo actualizar: La APK no está firmada por el proveedor de esta aplicación",
    refusal(installedCert = "otra clave".toByteArray()))

  @Test fun repositoryRefusesBadReleases() {
    var manifest = release()
    host { it.reply(manifest) }
    fun offered(vararg changes: Pair<String, Any>): Result<UpdateRelease?> {
      manifest = release(*changes)
      return runCatching { runBlocking { UpdateRepository.available() } }
    }
    // The lowercase hash comes back uppercase, so available() normalises it.
    assertEquals("AB".repeat(32), offered().getOrThrow()?.sha256)
    // A release that is not newer (versionCode 17) or is unpublished gives null rather than an
    // error.
    assertNull(offered("versionCode" to 17).getOrThrow())
    assertNull(offered("published" to false).getOrThrow())
    // A path part, a double dot, a non-hex character and sizes of 999,999 and 150 × 1024 × 1024 +
    // 1 = 157,286,401 bytes each fail with their own message, while the base 2,000,000 bytes pass.
    listOf(
      ("filename" to "../MotoTaller-Cliente-Preview-1.apk") to "Nombre de APK inválido",
      ("filename" to "MotoTaller-Cliente-Preview-1..apk") to "Nombre de APK inválido",
      ("sha256" to "ab".repeat(31) + "g0") to "Huella de seguridad inválida",
      ("sizeBytes" to 999_999) to "Tamaño de APK inválido",
      ("sizeBytes" to 150L * 1024 * 1024 + 1) to "Tamaño de APK inválido",
    ).forEach { (change, message) -> assertEquals(message, offered(change).exceptionOrNull()?.message) }
  }

  @Test fun mainActivityChecksAtMostEveryTwoHours() {
    val checks = AtomicInteger()
    host { checks.incrementAndGet(); it.reply(release("versionCode" to 17)) }
    val d = ScreenDriver.start()
    assertTrue(d.waitUntil(20) { checks.get() == 1 })
    resume(d)
    // 119 minutes after the first check a resume does not reach the host within 2 s; one more
    // minute, 120 in all, and the next resume checks again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119))
    resume(d)
    assertFalse(d.waitUntil(2) { checks.get() > 1 })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    resume(d)
    assertTrue(d.waitUntil(20) { checks.get() == 2 })
  }
}
