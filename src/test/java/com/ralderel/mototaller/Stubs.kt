package com.ralderel.mototaller

import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-ins of stubs/ on 127.0.0.1 (free ports) and points the app's update setting at them. The shared ones
 * start once per JVM: their announcements are kept in system properties, which every Robolectric sandbox shares.
 */
object Stubs {
  private val dir = File(System.getProperty("user.dir"), "stubs")

  /** A stand-in of its own, for a test that stops it or starts it with other options. */
  class Stub(script: String, key: String, args: List<String>) {
    val process: Process = ProcessBuilder(listOf("python3", File(dir, script).path) + args)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val values = mutableMapOf<String, String>()

    init {
      Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
      val reader = process.inputStream.bufferedReader()
      while (key !in values) {
        val line = reader.readLine() ?: error("$script terminó antes de anunciar $key")
        line.split('=', limit = 2).takeIf { it.size == 2 }?.let { values[it[0]] = it[1] }
      }
      Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    fun stop() { process.destroy(); process.waitFor() }
  }

  /** A LAN server of its own: "127.0.0.1:port" and the process. */
  fun lan(vararg args: String) = Stub("lan_server.py", "LAN_SERVER_PORT", listOf("--port", "0") + args)
  val Stub.address get() = "127.0.0.1:${values["LAN_SERVER_PORT"]}"

  /** "127.0.0.1:port" of the shared LAN server stand-in, what a user types as the server's address. */
  val lanServer: String get() = shared("stub.lan") {
    Stub("lan_server.py", "LAN_SERVER_PORT", listOf("--port", System.getProperty("mototaller.lan.port", "0"))).values
  }.let { "127.0.0.1:${it["LAN_SERVER_PORT"]}" }

  /**
   * Starts (once per set of [args]) the update host stand-in, sets mototaller.updates.root to it and installs the app
   * as signed by the key that signs the stand-in's releases (the vendor's key on a phone).
   */
  fun updates(vararg args: String): Map<String, String> = shared("stub.update" + args.joinToString("")) {
    Stub("update_server.py", "UPDATE_ROOT", listOf("--port", "0") + args).values
  }.also {
    val app = RuntimeEnvironment.getApplication()
    System.setProperty("mototaller.updates.root", it.getValue("UPDATE_ROOT"))
    System.setProperty("mototaller.updates.app", "${System.identityHashCode(app)}")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      ArchiveSigningShadow.signedBy(listOf(File(it.getValue("UPDATE_CERT")).readBytes()))
  }

  /** Unless this test chose an update stand-in, one with nothing published, so no run reaches the built-in host. */
  fun defaultUpdates() {
    if (System.getProperty("mototaller.updates.app") != "${System.identityHashCode(RuntimeEnvironment.getApplication())}")
      updates("--unpublished")
  }

  private fun shared(name: String, start: () -> Map<String, String>): Map<String, String> = synchronized(System.getProperties()) {
    val saved = System.getProperty(name) ?: start().entries.joinToString("\n") { "${it.key}=${it.value}" }
      .also { System.setProperty(name, it) }
    saved.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
  }
}
