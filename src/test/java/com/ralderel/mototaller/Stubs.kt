package com.ralderel.mototaller

import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-ins of stubs/ once per JVM on 127.0.0.1 (free ports) and points the app's update setting at them.
 * Their addresses are kept in system properties, which every Robolectric sandbox of the JVM shares.
 */
object Stubs {
  private val dir = File(System.getProperty("user.dir"), "stubs")

  /** "127.0.0.1:port" of the LAN server stand-in, what a user types as the server's address. */
  val lanServer: String get() = started("stub.lan", "lan_server.py", "LAN_SERVER_PORT", System.getProperty("mototaller.lan.port", "0")).let { "127.0.0.1:${it["LAN_SERVER_PORT"]}" }

  /**
   * Starts the update host stand-in, sets mototaller.updates.root to it and installs the app as signed by the key that
   * signs the stand-in's releases (the vendor's key on a phone).
   */
  fun updates(): Map<String, String> = started("stub.update", "update_server.py", "UPDATE_ROOT", "0").also {
    System.setProperty("mototaller.updates.root", it.getValue("UPDATE_ROOT"))
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      ArchiveSigningShadow.signedBy(listOf(File(it.getValue("UPDATE_CERT")).readBytes()))
  }

  private fun started(name: String, script: String, key: String, port: String): Map<String, String> {
    synchronized(System.getProperties()) {
      System.getProperty(name)?.let { return decode(it) }
      val process = ProcessBuilder("python3", File(dir, script).path, "--port", port)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
      Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
      val reader = process.inputStream.bufferedReader()
      val values = mutableMapOf<String, String>()
      while (key !in values) {
        val line = reader.readLine() ?: error("$script terminó antes de anunciar $key")
        line.split('=', limit = 2).takeIf { it.size == 2 }?.let { values[it[0]] = it[1] }
      }
      Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
      System.setProperty(name, values.entries.joinToString("\n") { "${it.key}=${it.value}" })
      return values
    }
  }

  private fun decode(saved: String) = saved.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
}
