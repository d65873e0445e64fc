/*
 * Decides whether the app may write by checking a server-signed license record kept in the
 * "bml_license" shared preferences, and falls back to a 15-day trial counted from when the device
 * id is first created. refresh posts the device id to the license endpoint and verifies the
 * returned fields with the bundled RSA public key before storing them. canWrite re-verifies that
 * stored record on every call, and description turns it into a user-facing message. event posts
 * one of three allowed update names. Both network calls block and discard failures.
 */
package com.ralderel.mototaller

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object BmlLicense {
    private const val licenseApiUrl = "https://licenses.example/licencias/index.php?api=check"
    private const val eventApiUrl = "https://licenses.example/licencias/index.php?api=event"
    private val allowedUpdateEvents = setOf("update_detected", "update_downloaded", "update_applied")
    private const val version = "0.10.13-preview"
    private const val platform = "android"
    /**
     * 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms.
     */
    private const val trialMillis = 15L * 24L * 60L * 60L * 1000L

    private fun prefs(context: Context) = context.getSharedPreferences("bml_license", Context.MODE_PRIVATE)

    // Identificador estable del dispositivo; al crearlo se registra también el inicio de la evaluación.
    private fun deviceId(context: Context): String {
        val p = prefs(context)
        // A stored blank id counts as missing, so a new id is generated and the trial start is
        // reset.
        return p.getString("device", "")?.takeIf { it.isNotBlank() } ?: run {
            // If ANDROID_ID is null, a random UUID is used instead, and the id then cannot be
            // rebuilt once the preferences are cleared.
            val android = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: UUID.randomUUID().toString()
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("BML-Android-v1:$android".toByteArray(Charsets.UTF_8))
            // The 32-byte SHA-256 digest becomes 64 lowercase hex characters.
            val id = digest.joinToString("") { "%02x".format(it) }
            // The trial start is written only here, so the trial clock begins when the id is first
            // created.
            p.edit().putString("device", id).putLong("start", System.currentTimeMillis()).apply()
            id
        }
    }

    /**
     * The signature covers device, status, expiry and server time joined by newlines in that
     * order, so changing the order or separator would reject every stored signature. A missing key
     * asset, bad Base64 or any other exception yields false.
     */
    private fun valid(context: Context, device: String, status: String, expires: String, server: String, signature: String): Boolean {
        if (signature.isBlank()) return false
        return try {
            val pem = context.assets.open("license-public.pem").bufferedReader().use { it.readText() }
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s+"), "")
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
            val verify = Signature.getInstance("SHA256withRSA")
            verify.initVerify(key)
            verify.update("$device\n$status\n$expires\n$server".toByteArray(Charsets.UTF_8))
            verify.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (_: Exception) { false }
    }

    fun canWrite(context: Context): Boolean {
        val device = deviceId(context)
        val p = prefs(context)
        val signature = p.getString("signedSignature", "").orEmpty()

        // Once a signature is stored, the trial fallback is never reached, even when the record
        // fails verification or has expired.
        if (signature.isNotBlank()) {
            val trusted = valid(
                context,
                device,
                p.getString("signedStatus", "").orEmpty(),
                p.getString("signedExpiry", "").orEmpty(),
                p.getString("signedServer", "").orEmpty(),
                signature
            )
            if (!trusted) return false

            val expiresUtc = try {
                // The XXX pattern accepts offsets such as +02:00 or Z. An unparseable expiry
                // becomes 0, which makes a trial record count as expired but leaves a permanent
                // one valid.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(p.getString("signedExpiry", "").orEmpty())?.time ?: 0L
            } catch (_: Exception) { 0L }

            return p.getString("signedStatus", "") == "permanent" ||
                (p.getString("signedStatus", "") == "trial" && System.currentTimeMillis() < expiresUtc)
        }

        // deviceId above has already stored start, so the current-time default applies only if
        // that value is missing.
        val start = p.getLong("start", System.currentTimeMillis())
        return System.currentTimeMillis() < start + trialMillis
    }

    fun description(context: Context): String {
        deviceId(context)
        val p = prefs(context)

        // The permanent label also requires canWrite, so the record must still pass signature
        // verification.
        if (p.getString("signedStatus", "") == "permanent" && canWrite(context)) {
            return "Licencia permanente"
        }

        val fallbackUntil = p.getLong("start", System.currentTimeMillis()) + trialMillis
        val expiresUtc = p.getString("signedExpiry", "").orEmpty()
        // A stored signed expiry replaces the trial end, and an unparseable one gives 0, which
        // leads to the expired message.
        val until = if (expiresUtc.isNotEmpty()) {
            try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(expiresUtc)?.time ?: 0L
            } catch (_: Exception) {
                0L
            }
        } else {
            fallbackUntil
        }

        val remaining = until - System.currentTimeMillis()
        // Rounds up to whole days: 1 ms left gives 1 day, 86,400,001 ms gives 2, and a negative
        // value gives 0.
        val days = ((remaining + 86_400_000L - 1L) / 86_400_000L).coerceAtLeast(0L)

        return if (days > 0) {
            "BML · Evaluación: $days días restantes"
        } else {
            "Evaluación vencida. Consulta los datos y solicita tu activación."
        }
    }


    fun event(context: Context, name: String) {
        // Names outside the set are dropped without sending any request.
        if (name !in allowedUpdateEvents) return
        val payload = JSONObject()
            .put("device", deviceId(context))
            .put("platform", platform)
            .put("version", version)
            .put("event", name)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(eventApiUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Opening the input stream waits for the server's reply. An error status makes it
            // throw, and the catch below swallows that.
            connection.inputStream.close()
        } catch (_: Exception) {
            // Los errores de red al registrar el evento se ignoran.
        } finally {
            connection?.disconnect()
        }
    }

    fun refresh(context: Context): String {
        val device = deviceId(context)
        val p = prefs(context)
        val requestBody = JSONObject()
            .put("device", device)
            .put("platform", platform)
            .put("version", version)
        var connection: HttpURLConnection? = null

        try {
            connection = (URL(licenseApiUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            connection.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }

            // Any status other than 200 leaves the stored record unchanged.
            if (connection.responseCode == 200) {
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val answer = JSONObject(body)

                if (answer.optBoolean("ok")) {
                    // getString throws when a field is missing, so the catch skips storing
                    // anything.
                    val expires = answer.getString("expiresUtc")
                    val status = answer.getString("status")
                    val server = answer.getString("serverUtc")
                    val signature = answer.getString("signature")

                    if (valid(context, device, status, expires, server, signature)) {
                        // The date is parsed before anything is written, so a bad date leaves the
                        // previous record intact instead of a half-written one.
                        val expiresUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                            .parse(expires)?.time
                            ?: throw IllegalArgumentException("Fecha inválida")

                        // All fields are written in one edit so that canWrite can later re-verify
                        // them as a consistent set.
                        p.edit()
                            .putLong("until", expiresUtc)
                            .putString("signedStatus", status)
                            .putString("signedExpiry", expires)
                            .putString("signedServer", server)
                            .putString("signedSignature", signature)
                            .apply()
                    }
                }
            }
        } catch (_: Exception) {
            // Sin conexión o respuesta inválida: se conservan los datos guardados.
        } finally {
            connection?.disconnect()
        }

        // The description is returned whether or not the refresh succeeded, so it reflects
        // whatever record is now stored.
        return description(context)
    }
}
