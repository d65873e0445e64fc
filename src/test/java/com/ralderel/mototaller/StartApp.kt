package com.ralderel.mototaller

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): MainActivity in Robolectric with the stand-ins of stubs/ running, used from the
 * terminal. Not a test: surefire's default patterns leave it out; the `start` script runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  private val app = RuntimeEnvironment.getApplication()
  /** What Android shows over the app after it started another app's activity (permission request, settings, installer…). */
  private var systemScreen: Intent? = null
  private val notified = mutableSetOf<Notification>()

  @Test
  fun run() {
    val lan = Stubs.lanServer
    val updates = Stubs.updates()
    println("Servidor LAN (stand-in): $lan   ·   actualizaciones: ${updates["UPDATE_ROOT"]}")
    val driver = ScreenDriver.start(realWork = true)
    println(HELP)
    show(driver)
    while (true) {
      print("> ")
      System.out.flush()
      val line = readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      val command = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      try {
        when (command) {
          "tap" -> driver.tap(rest)
          "type" -> driver.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
          "back" -> if (systemScreen != null) returnToApp(driver) else driver.back()
          "allow" -> allow(driver)
          "wait" -> driver.waitUntil(rest.toLongOrNull() ?: 2) { false }
          "photo" -> { driver.answerImageRequest(File(rest)); returnToApp(driver) }
          "shot" -> driver.screenshot(File(rest)).also { println("Captura guardada en $rest") }
          "show" -> Unit
          "quit", "exit" -> return
          else -> { println(HELP); continue }
        }
      } catch (e: Exception) {
        println("! ${e.message}")
      }
      show(driver)
    }
  }

  private fun show(driver: ScreenDriver) {
    driver.settle()
    println("──────── pantalla ────────")
    println(driver.dump())
    println("──────────────────────────")
    showOutside(driver)
  }

  /** Prints what Android shows outside the app's window since the last command; a started activity pauses the app. */
  private fun showOutside(driver: ScreenDriver) {
    val shadow = shadowOf(driver.activity)
    generateSequence { shadow.nextStartedActivity }.forEach { intent ->
      val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
      println(if (asked != null) "[Android pide permiso] ${asked.joinToString()}" else "[Android abre] ${describe(intent)}")
      if (systemScreen == null) InstrumentationRegistry.getInstrumentation().callActivityOnPause(driver.activity)
      systemScreen = intent
    }
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notified.add(it) }.forEach {
      println("[Notificación] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
  }

  private fun describe(intent: Intent): String {
    @Suppress("DEPRECATION") val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    @Suppress("DEPRECATION") val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    return listOfNotNull(intent.action, intent.dataString, intent.type, stream?.let { sharedFile(it) }?.let { "${it.name} (${it.path})" },
      inner?.let { "[${describe(it)}]" }).joinToString(" · ")
  }

  /** The file on disk behind a FileProvider Uri, as the provider itself resolves it. */
  private fun sharedFile(uri: Uri): File {
    val strategy = FileProvider::class.java.getDeclaredMethod("getPathStrategy", Context::class.java, String::class.java,
      Int::class.javaPrimitiveType).apply { isAccessible = true }.invoke(null, app, uri.authority, 0)
    return strategy.javaClass.getMethod("getFileForUri", Uri::class.java).apply { isAccessible = true }.invoke(strategy, uri) as File
  }

  /** The user allows what the system screen asks: installs from this app stay to be left with back; a permission closes. */
  private fun allow(driver: ScreenDriver) {
    val asked = systemScreen?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
    when {
      systemScreen?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
      asked != null -> { shadowOf(app).grantPermissions(*asked); returnToApp(driver) }
      else -> error("Android no pide nada que permitir")
    }
    println("Permitido.")
  }

  /** Leaves the system screen: the app comes back to the front and resumes. */
  private fun returnToApp(driver: ScreenDriver) {
    if (systemScreen == null) return
    systemScreen = null
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(driver.activity)
  }

  private companion object {
    const val HELP = """Órdenes: tap <texto> · type <etiqueta> = <valor> · back · allow · wait <segundos>
        · photo <archivo de imagen> · shot <archivo.png> · show · quit"""
  }
}
