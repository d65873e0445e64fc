/*
 * Shows the app's main screen under a license status line and runs an in-app update flow. On
 * create and on every resume it refreshes the BML license status off the main thread and starts
 * LAN sync. It also looks for a newer release at most once every two hours, unless the app's UI
 * forces a check. A found release is kept in Compose state, which opens a dialog; accepting it
 * downloads the APK with progress, verifies it, checks the package name and signing certificates,
 * and then opens the system installer. If the app may not install packages, the verified file is
 * kept and installation resumes in onResume.
 */
package com.ralderel.mototaller

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager
import com.ralderel.mototaller.lan.LanSyncWorker
import com.ralderel.mototaller.ui.MotoTallerApp
import com.ralderel.mototaller.update.UpdateCheckWorker
import com.ralderel.mototaller.update.UpdateRelease
import com.ralderel.mototaller.update.UpdateRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
  /**
   * Elapsed-realtime milliseconds of the last update check; 0 means no check yet, which lets the
   * first call pass the throttle.
   */
  private var lastCheck = 0L
  /**
   * Verified APK waiting for the install permission; set only by installVerified and read in
   * onResume.
   */
  private var permissionFile: File? = null
  /**
   * A non-null release makes setContent show the update dialog; assigning null hides it.
   */
  private var offered by mutableStateOf<UpdateRelease?>(null)
  private var licenseStatus by mutableStateOf("Licencia BML · Consultando...")
  
  // Estados de la descarga
  private var downloading by mutableStateOf(false)
  /**
   * Written from the download progress callback through runOnUiThread.
   */
  private var downloadPercent by mutableIntStateOf(0)
  /**
   * Empty means the dialog shows no error line.
   */
  private var errorText by mutableStateOf("")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Cancels any queued unique work under these two names before the LAN sync worker is started
    // below.
    WorkManager.getInstance(applicationContext).cancelUniqueWork("mototaller-sync")
    WorkManager.getInstance(applicationContext).cancelUniqueWork("mototaller-sync-now")
    refreshLicenseStatus() // arranca cada uso con una consulta BML
    UpdateCheckWorker.schedule(applicationContext)
    LanSyncWorker.start(applicationContext)

    setContent {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
          licenseStatus,
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp)
        )
        // The weight gives the app all the height left under the status line.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          MotoTallerApp({ checkForUpdates(true) })
        }
      }
      // Read once into a local so the dialog works with one non-null release for this composition.
      val release = offered
      if (release != null) {
        AlertDialog(
          onDismissRequest = { if (!downloading) offered = null },
          confirmButton = {
            TextButton(onClick = { beginUpdate(release) }, enabled = !downloading) {
              // While a download runs, both buttons are disabled, so beginUpdate cannot start
              // twice and the dialog cannot be dismissed.
              Text(if (downloading) "Descargando $downloadPercent%" else "Actualizar")
            }
          },
          dismissButton = {
            TextButton(onClick = { offered = null }, enabled = !downloading) {
              Text("Más tarde")
            }
          },
          title = { Text("Actualización disponible") },
          text = {
            Column {
              Text("Hay una nueva versión de MotoTaller Cliente lista para instalar.")
              if (downloading) Text("Descargando… $downloadPercent%")
              if (errorText.isNotEmpty()) Text(errorText)
            }
          }
        )
      }
    }
    // Pide el permiso de notificaciones una sola vez.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      // The flag is stored before the request, so the prompt is shown at most once even if the
      // user ignores it.
      val prefs = getSharedPreferences("update_notices", MODE_PRIVATE)
      if (!prefs.getBoolean("notification_permission_requested", false)) {
        prefs.edit().putBoolean("notification_permission_requested", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 816)
      }
    }
  }

  /**
   * Runs the license refresh on the IO dispatcher and sets the Compose state only back on the main
   * thread.
   */
  private fun refreshLicenseStatus() {
    lifecycleScope.launch(Dispatchers.IO) {
      val status = BmlLicense.refresh(applicationContext)
      withContext(Dispatchers.Main) { licenseStatus = status }
    }
  }

  override fun onResume() {
    super.onResume()
    refreshLicenseStatus() // re-consulta la autorización en cada retorno
    LanSyncWorker.now(applicationContext) // sincronización apenas se entra a la app
    // Al volver del permiso "instalar apps": instala la APK ya verificada.
    val pending = permissionFile
    // The pending file is cleared before opening the installer, so a later resume does not open it
    // again. If the permission is still missing, the file stays pending and only the update check
    // runs.
    if (pending != null && canInstallPackages()) {
      permissionFile = null
      openSystemInstaller(pending)
    } else {
      checkForUpdates() // throttle 2 h
    }
  }

  private fun checkForUpdates(force: Boolean = false) {
    val now = SystemClock.elapsedRealtime()
    // Example: lastCheck 1,000,000 and now 5,000,000 give a gap of 4,000,000 ms, below 7,200,000,
    // so it returns. lastCheck is set before the network call, so a failed check also waits two
    // hours.
    if (!force && now - lastCheck < 2 * 60 * 60 * 1000L && lastCheck != 0L) return
    lastCheck = now
    lifecycleScope.launch {
      val newer = try {
        UpdateRepository.available()
      } catch (_: Exception) {
        return@launch
      }
      try {
        lastCheck = now
        // A null result means no newer release. A finishing activity gets no dialog.
        if (newer == null || isFinishing) return@launch
        // The notification and the event run in their own IO coroutines, so they do not delay
        // showing the dialog.
        lifecycleScope.launch(Dispatchers.IO) { showUpdateNotification(this@MainActivity) }
        lifecycleScope.launch(Dispatchers.IO) { BmlLicense.event(applicationContext, "update_detected") }
        offered = newer
        // Clears any message left by an earlier failed attempt.
        errorText = ""
      } catch (_: Exception) {
        // Los fallos locales se ignoran.
      }
    }
  }

  private fun beginUpdate(release: UpdateRelease) {
    downloading = true
    downloadPercent = 0
    errorText = ""
    lifecycleScope.launch {
      try {
        // The progress callback is posted to the UI thread because the Compose state must be set
        // there.
        val apk = UpdateRepository.download(applicationContext, release) { p ->
          runOnUiThread { downloadPercent = p }
        }
        // Verifica la descarga antes de abrir Android.
        require(UpdateRepository.verify(apk, release)) { "Falló la verificación de seguridad" }
        lifecycleScope.launch(Dispatchers.IO) { BmlLicense.event(applicationContext, "update_downloaded") }
        withContext(Dispatchers.IO) {
          // Runs after verification; cleanUpdateCache keeps only the newest file, which is
          // expected to be this APK.
          cleanUpdateCache()
        }
        // El package real debe coincidir.
        val info = packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        require(info?.packageName == packageName) {
          "La APK no corresponde a MotoTaller Cliente"
        }
        require(sameSigningCertificate(apk)) {
          "La APK no está firmada por el proveedor de esta aplicación"
        }
        offered = null
        installVerified(apk)
      } catch (e: Exception) {
        // Each failed require throws with its message, and that message is shown in the dialog
        // here.
        errorText = "No se pudo actualizar: ${e.message ?: "error de descarga"}"
      } finally {
        // Re-enables the dialog buttons whether the update succeeded or failed.
        downloading = false
      }
    }
  }

  /**
   * Both sides are read with the flag for the running API level, so the installed app and the APK
   * are compared the same way.
   */
  private fun sameSigningCertificate(apk: File): Boolean {
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val installed = packageManager.getPackageInfo(packageName, flags)
    val incoming = packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
    val currentSignatures =
      if (Build.VERSION.SDK_INT >= 28) installed.signingInfo?.apkContentsSigners
      else @Suppress("DEPRECATION") installed.signatures
    val incomingSignatures =
      if (Build.VERSION.SDK_INT >= 28) incoming.signingInfo?.apkContentsSigners
      else @Suppress("DEPRECATION") incoming.signatures
    // Missing or empty signer lists count as a mismatch.
    if (currentSignatures.isNullOrEmpty() || incomingSignatures.isNullOrEmpty()) return false
    if (currentSignatures.size != incomingSignatures.size) return false
    // Sets ignore order; the size check above rejects lists that would collapse to equal sets
    // through duplicates.
    val current = currentSignatures.map { it.toCharsString() }.toSet()
    val candidate = incomingSignatures.map { it.toCharsString() }.toSet()
    return current == candidate
  }

  /**
   * Keeps only the newest file in verified_updates, the APK just downloaded and verified; older
   * downloads are removed.
   */
  private fun cleanUpdateCache() {
    // A missing directory gives null and nothing is deleted. Otherwise files are sorted newest
    // first by modification time, and drop(1) spares the newest.
    File(cacheDir, "verified_updates").listFiles()
      ?.sortedByDescending { it.lastModified() }?.drop(1)?.forEach { it.delete() }
  }

  /**
   * Below Android O there is no per-app install permission, so this returns true.
   */
  private fun canInstallPackages(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

  private fun installVerified(apk: File) {
    if (!canInstallPackages()) {
      // Kept so onResume can finish the install after the user returns from the settings screen.
      permissionFile = apk
      try {
        startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        )
      } catch (_: Exception) {
        errorText = "Autoriza las instalaciones desde MotoTaller en los ajustes de Android."
        offered = null
      }
      return
    }
    openSystemInstaller(apk)
  }

  private fun openSystemInstaller(apk: File) {
    try {
      require(apk.isFile && apk.length() > 0) { "El archivo de actualización no existe" }
      // Shares the APK through a content URI, using an authority built from the package name.
      val uri = FileProvider.getUriForFile(this, "$packageName.files", apk)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      startActivity(intent)
      // Logged only when startActivity returns without throwing; any failure here shows a toast
      // instead.
      lifecycleScope.launch(Dispatchers.IO) { BmlLicense.event(applicationContext, "update_applied") }
    } catch (e: Exception) {
      Toast.makeText(
        this,
        "No se pudo abrir el instalador: ${e.message ?: "error"}",
        Toast.LENGTH_LONG
      ).show()
    }
  }
}
