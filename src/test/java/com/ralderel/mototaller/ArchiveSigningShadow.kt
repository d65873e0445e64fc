package com.ralderel.mototaller

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Host side of the package installer: Robolectric parses an archive but cannot read its signers (the framework's jar
 * verifier is native), so they are read here from the archive's v1 (JAR) signature with the JDK.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchiveSigningShadow : ShadowApplicationPackageManager() {
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    @Suppress("DEPRECATION") val signing = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
    val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
    if (flags and signing == 0) return info
    val signers = try {
      JarFile(archiveFilePath, true).use { jar ->
        jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
          jar.getInputStream(entry).use { it.readBytes() }
          entry.codeSigners?.map { it.signerCertPath.certificates[0].encoded.toList() }?.toSet().orEmpty()
        }.distinct().singleOrNull()
      }
    } catch (_: SecurityException) { null }
    if (signers.isNullOrEmpty()) return null
    info.signingInfo = signedBy(signers.map { it.toByteArray() })
    return info
  }

  companion object {
    fun signedBy(certificates: List<ByteArray>) =
      SigningInfo().also { shadowOf(it).setSignatures(certificates.map(::Signature).toTypedArray()) }
  }
}
