package com.ralderel.mototaller.auth

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The phone's link to the workshop's Windows server on the LAN. The signed-in profile (role, user
 * id, server address) and the session token live in the app's SharedPreferences, so the session
 * survives restarts and the sync worker can use it.
 *
 * Every call is blocking except createCustomer/createMotorcycle. A reply the server rejects throws
 * LanRequestException with the HTTP status, the server's code and its message; a server that cannot
 * be reached throws IOException. A 401 on a signed-in request means the session is gone, so the
 * stored token is dropped and currentProfile() returns null until the next sign-in.
 */
class LanConnection(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mototaller_lan", Context.MODE_PRIVATE)

    fun currentProfile(): LanProfile? {
        if (prefs.getString("token", null).isNullOrBlank()) return null
        return LanProfile(
            prefs.getString("role", "").orEmpty(),
            prefs.getString("user_id", "").orEmpty(),
            prefs.getString("server", "").orEmpty()
        )
    }

    fun signIn(server: String, user: String, password: String): LanProfile {
        val base = baseUrl(server)
        val reply = JSONObject(send(base, "POST", "/auth/login", JSONObject().put("user", user.trim()).put("password", password), null))
        val profile = LanProfile(reply.getString("role"), reply.getString("userId"), base)
        prefs.edit()
            .putString("server", base)
            .putString("user_id", profile.userId)
            .putString("role", profile.role)
            .putString("user", user.trim())
            .putString("token", reply.getString("token"))
            .apply()
        return profile
    }

    /** Forgets the session at once; the server is told in the background, so this never blocks. */
    fun signOut() {
        val server = prefs.getString("server", "").orEmpty()
        val token = prefs.getString("token", null)
        prefs.edit().remove("token").remove("role").remove("user_id").apply()
        if (server.isNotBlank() && !token.isNullOrBlank()) thread(isDaemon = true) {
            runCatching { send(server, "POST", "/auth/logout", JSONObject(), token) }
        }
    }

    fun ping(): Boolean {
        val server = prefs.getString("server", "").orEmpty()
        if (server.isBlank()) return false
        return runCatching { JSONObject(send(server, "GET", "/health", null, null, 4_000)).optBoolean("ok") }
            .getOrDefault(false)
    }

    /** Orders the workshop marked LISTA (ready for delivery) on the profile's server; empty on any failure. */
    fun readyOrders(profile: LanProfile): List<JSONObject> = runCatching {
        val list = JSONObject(authorized(profile.server, "/queries/listOrders", JSONObject())).getJSONArray("ordersList")
        (0 until list.length()).mapNotNull { list.optJSONObject(it) }.filter { it.optString("status") == "LISTA" }
    }.getOrDefault(emptyList())

    fun readCatalog(action: String, params: JSONObject? = null): JSONObject =
        JSONObject(authorized(server(), "/queries/$action", params ?: JSONObject()))

    /** Sends one phone-made record; the server saves a repeated requestId once and answers ok, requestId and saved. */
    fun createFromMobile(action: String, payload: JSONObject, requestId: String): JSONObject =
        JSONObject(authorized(server(), "/commands/mobile/$action",
            JSONObject(payload.toString()).put("action", action).put("requestId", requestId)))

    suspend fun createCustomer(requestId: String, name: String, phone: String): JSONObject = withContext(Dispatchers.IO) {
        createFromMobile("addCustomer", JSONObject().put("name", name.trim()).put("phone", phone.trim()), requestId)
    }

    suspend fun createMotorcycle(requestId: String, customerId: String, brand: String, model: String, plate: String): JSONObject =
        withContext(Dispatchers.IO) {
            createFromMobile("addMotorcycle", JSONObject().put("customerId", customerId).put("brand", brand.trim())
                .put("model", model.trim()).put("plate", plate.trim()), requestId)
        }

    /** POSTs [body] to [path] on [server] with the stored session; answers the reply's text. Also used by ui.LanApi. */
    internal fun authorized(server: String, path: String, body: JSONObject): String {
        val token = prefs.getString("token", null)
            ?: throw LanRequestException(401, "UNAUTHORIZED", "Inicia sesión para continuar.")
        try {
            return send(server, "POST", path, body, token)
        } catch (e: LanRequestException) {
            if (e.httpCode == 401) prefs.edit().remove("token").apply()
            throw e
        }
    }

    private fun server() = prefs.getString("server", "").orEmpty()

    private fun baseUrl(server: String): String {
        val trimmed = server.trim().trimEnd('/')
        return if ("://" in trimmed) trimmed else "http://$trimmed"
    }

    private fun send(server: String, method: String, path: String, body: JSONObject?, token: String?, timeout: Int = 20_000): String {
        val status: Int
        val text: String
        try {
            val connection = (URL(server + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = minOf(timeout, 8_000)
                readTimeout = timeout
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            try {
                if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                status = connection.responseCode
                text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                connection.disconnect()
            }
        } catch (e: MalformedURLException) {
            throw IOException("La dirección del servidor no es válida: $server", e)
        } catch (e: IOException) {
            throw IOException("No se pudo conectar con el servidor del taller ($server). Revisa el Wi-Fi y la dirección.", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("La dirección del servidor no es válida: $server", e)
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (status !in 200..299 || json == null || !json.optBoolean("ok")) throw LanRequestException(
            status,
            json?.optString("code").orEmpty(),
            json?.optString("message").orEmpty().ifBlank { "El servidor del taller respondió con un error ($status)." }
        )
        return text
    }
}
