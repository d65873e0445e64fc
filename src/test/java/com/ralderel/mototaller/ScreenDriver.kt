package com.ralderel.mototaller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The small tap-and-type driver that the tests and the start command (StartApp) share: MainActivity under Robolectric,
 * read and acted on through Compose's semantics tree, dialogs' windows included.
 */
class ScreenDriver(val activity: MainActivity) {
  companion object {
    private val global = Class.forName("android.view.WindowManagerGlobal")
    private fun windowManager() = global.getMethod("getInstance").invoke(null)

    /** The windows of the process (WindowManagerGlobal's views), which outlive a test's app unless removed. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> =
      (global.getDeclaredField("mViews").apply { isAccessible = true }.get(windowManager()) as List<View>).toList()

    /**
     * Starts MainActivity. Robolectric creates no manifest providers, so WorkManager is started here: for the start command
     * by the manifest's androidx-startup provider, as on a phone; for tests by WorkManager's test helper, whose workers
     * run only when a test drives them.
     */
    fun start(realWork: Boolean = false): ScreenDriver {
      val app = RuntimeEnvironment.getApplication()
      Stubs.defaultUpdates()
      // Frames only as the clock moves: an open popup (a dropdown menu) asks for a frame on every frame, which would
      // otherwise keep the looper from ever going idle.
      ShadowChoreographer.setPaused(true)
      ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
      if (realWork) {
        // Robolectric's network is connected but not validated, and WorkManager's CONNECTED constraint (API 26+) wants
        // both: the phone on the workshop's Wi-Fi, as WorkManager's network tracker reads it at its start.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          .forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
      } else WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
      // Compose's main dispatcher outlives a test's app: a dispatch it had posted when the last test ended went with the
      // looper's queue, and it would wait for that one forever. Post it again.
      val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
      val kick = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
      Handler(Looper.getMainLooper()).post(kick as Runnable)
      dispatcher.choreographer.postFrameCallback(kick as Choreographer.FrameCallback)
      // FileProvider keeps the first app's folders in a static cache: this app's cache folder is another.
      (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
      // An earlier test's windows would otherwise still be found, fields and buttons with the same texts included.
      val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
      windows().forEach { remove.invoke(windowManager(), it, true) }
      return ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { it.settle() }
    }
  }

  /** Every window's Compose root: the activity's and those of open dialogs. */
  private fun roots(): List<ViewRootForTest> = windows().filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }

  private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
  }

  /** Runs the main looper and lets background work (network on Dispatchers.IO) finish, a few rounds. */
  @OptIn(ExperimentalComposeUiApi::class)
  fun settle(rounds: Int = 6) {
    repeat(rounds) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      roots().forEach { it.measureAndLayoutForTest() }
      Thread.sleep(30)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Settles until [condition] holds or [seconds] of real time pass. */
  fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
      settle(2)
      if (condition()) return true
    }
    return condition()
  }

  fun waitForText(text: String, seconds: Long = 10): Boolean = waitUntil(seconds) { texts().any { text in it } }

  private fun nodes(merged: Boolean, windows: List<ViewRootForTest> = roots()): List<SemanticsNode> = windows.flatMap { root ->
    val top = if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode
    generateSequence(listOf(top)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
  }

  private fun SemanticsNode.words(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
      config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

  private fun SemanticsNode.value(): String? = config.getOrNull(SemanticsProperties.EditableText)?.text

  /** The texts on screen, in tree order, fields shown as [label: value]. */
  fun texts(): List<String> = nodes(false).mapNotNull { node ->
    val value = node.value()
    when {
      value != null -> null
      else -> node.words().joinToString(" ").ifBlank { null }
    }
  } + fields().map { (label, value) -> "[$label: $value]" }

  /** Text fields by label, with their current values. */
  fun fields(): List<Pair<String, String>> = nodes(true).mapNotNull { node ->
    node.value()?.let { value -> node.words().joinToString(" ").ifBlank { "?" } to value }
  }

  fun dump(): String = texts().joinToString("\n")

  private fun clickable(text: String): SemanticsNode? {
    val candidates = nodes(true).filter { SemanticsActions.OnClick in it.config && it.value() == null }
    return candidates.lastOrNull { node -> node.words().any { it == text } }
      ?: candidates.lastOrNull { node -> node.words().any { text in it } }
  }

  /** Taps the last clickable element showing [text] (exact match first, then containing it). */
  fun tap(text: String) {
    val node = clickable(text) ?: error("Nada que tocar con el texto \"$text\". En pantalla:\n${dump()}")
    check(node.config.getOrNull(SemanticsProperties.Disabled) == null) { "\"$text\" está deshabilitado. En pantalla:\n${dump()}" }
    node.config[SemanticsActions.OnClick].action?.invoke()
    settle()
  }

  fun canTap(text: String): Boolean = clickable(text)?.let { it.config.getOrNull(SemanticsProperties.Disabled) == null } ?: false

  /** Taps each of [taps] in turn, once it can be tapped. */
  fun go(vararg taps: String) = taps.forEach { waitUntil { canTap(it) }; tap(it) }

  /** Back to LanHome's start screen through its "Volver" buttons. */
  fun home() { while ("Inicio" !in texts()) tap("Volver") }

  /** Opens the order of customer "Cliente [tag]" from the order list. */
  fun openOrder(tag: String) {
    home(); go("Órdenes de reparación"); type("Buscar", tag); go("Cliente $tag")
  }

  /** Types [value] into the field whose label is (or contains) [label], replacing what it held. */
  fun type(label: String, value: String) {
    // The topmost window first: a dialog's field before a same-named one of the screen behind it.
    val node = roots().reversed().firstNotNullOfOrNull { root ->
      val candidates = nodes(true, listOf(root)).filter { SemanticsActions.SetText in it.config }
      candidates.firstOrNull { n -> n.words().any { it == label } } ?: candidates.firstOrNull { n -> n.words().any { label in it } }
    } ?: error("No hay campo \"$label\". En pantalla:\n${dump()}")
    node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    settle()
  }

  /** Signs in to the LAN server at [server] and waits for LanHome. */
  fun signIn(user: String, password: String, server: String = Stubs.lanServer) {
    type("Dirección del servidor", server)
    type("Usuario", user)
    type("Contraseña", password)
    tap("Iniciar sesión")
    check(waitForText("Centro de Servicio ZRQ")) { "No se entró a LanHome:\n${dump()}" }
  }

  fun back() {
    activity.onBackPressedDispatcher.onBackPressed()
    settle()
  }

  /**
   * Answers the camera or gallery request the app has pending with [image]: the camera's picture is written to the
   * request's output Uri; the gallery answers with the file's Uri.
   */
  fun answerImageRequest(image: File) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult ?: error("No hay solicitud de cámara o galería pendiente")
    val intent = request.intent
    if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
      @Suppress("DEPRECATION")
      val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: error("La cámara no recibió destino")
      activity.contentResolver.openOutputStream(output)!!.use { out -> image.inputStream().use { it.copyTo(out) } }
      shadow.receiveResult(intent, Activity.RESULT_OK, null)
    } else {
      shadow.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }
    settle()
  }

  /** Saves the activity's window as a PNG (needs Robolectric's native graphics). */
  fun screenshot(file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
