package com.ralderel.mototaller

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): MainActivity in Robolectric with the stand-ins of stubs/ running, used from the
 * terminal. Not a test: surefire's default patterns leave it out; the `start` script runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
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
          "back" -> driver.back()
          "wait" -> driver.waitUntil(rest.toLongOrNull() ?: 2) { false }
          "photo" -> driver.answerImageRequest(File(rest))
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
  }

  private companion object {
    const val HELP = """Órdenes: tap <texto> · type <etiqueta> = <valor> · back · wait <segundos> · photo <archivo de imagen>
        · shot <archivo.png> · show · quit"""
  }
}
