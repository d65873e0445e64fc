/*
 * Wraps the workshop backend's JSON-over-HTTP auth endpoints as suspend functions that run on the
 * IO dispatcher. Every public call goes through request. It builds the URL from
 * BuildConfig.API_BASE_URL plus a relative path and attaches the API key and an optional bearer
 * token. It then returns the parsed JSON body or throws IllegalStateException carrying the
 * server's message. login and setupAdmin turn the response into an AuthSession through
 * parseSession, while users and createCollaborator map "user" objects into WorkshopUser.
 */
package com.ralderel.mototaller.auth

import com.ralderel.mototaller.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AuthApi {
    suspend fun setupRequired(): Boolean = withContext(Dispatchers.IO) {
        // A missing "setup_required" field reads as false, so the app then treats setup as already
        // done.
        request("auth/status.php", "GET").optBoolean("setup_required", false)
    }

    suspend fun login(username: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        // The username is trimmed before sending, but the password goes exactly as typed, so
        // leading or trailing spaces stay part of it.
        parseSession(
            request(
                "auth/login.php",
                "POST",
                JSONObject()
                    .put("username", username.trim())
                    .put("password", password)
            )
        )
    }

    suspend fun setupAdmin(displayName: String, username: String, password: String): AuthSession = withContext(Dispatchers.IO) {
        parseSession(
            request(
                "auth/setup_admin.php",
                "POST",
                JSONObject()
                    .put("display_name", displayName.trim())
                    .put("username", username.trim())
                    .put("password", password)
            )
        )
    }

    suspend fun users(token: String): List<WorkshopUser> = withContext(Dispatchers.IO) {
        val json = request("auth/users.php", "GET", token = token)
        // An absent "users" array yields an empty list rather than an error, but an element that
        // is not an object makes getJSONObject throw.
        val array = json.optJSONArray("users") ?: JSONArray()
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // Missing fields become empty strings through optString, and a user without an
                // "active" flag counts as active.
                add(
                    WorkshopUser(
                        id = item.optString("id"),
                        displayName = item.optString("display_name"),
                        username = item.optString("username"),
                        role = item.optString("role"),
                        active = item.optBoolean("active", true),
                        workshopId = item.optString("workshop_id"),
                        workshopName = item.optString("workshop_name")
                    )
                )
            }
        }
    }

    suspend fun createCollaborator(
        token: String,
        displayName: String,
        username: String,
        password: String
    ): WorkshopUser = withContext(Dispatchers.IO) {
        // This client always requests the COLLABORATOR role, and the token is what authorises the
        // creation.
        val json = request(
            "auth/users.php",
            "POST",
            JSONObject()
                .put("display_name", displayName.trim())
                .put("username", username.trim())
                .put("password", password)
                .put("role", "COLLABORATOR"),
            token = token
        )
        // Unlike users, a success response without a "user" object throws JSONException here.
        val item = json.getJSONObject("user")
        WorkshopUser(
            id = item.optString("id"),
            displayName = item.optString("display_name"),
            username = item.optString("username"),
            role = item.optString("role"),
            active = item.optBoolean("active", true),
            workshopId = item.optString("workshop_id"),
            workshopName = item.optString("workshop_name")
        )
    }

    // Errors during logout are ignored.
    suspend fun logout(token: String) {
        withContext(Dispatchers.IO) {
            // The empty JSONObject still makes request send a body with a JSON Content-Type
            // header.
            runCatching { request("auth/logout.php", "POST", JSONObject(), token = token) }
        }
    }

    @Throws(JSONException::class)
    private fun parseSession(json: JSONObject): AuthSession {
        // The token is mandatory because getString throws when it is absent, whereas the user
        // fields fall back to empty strings.
        val user = json.getJSONObject("user")
        return AuthSession(
            token = json.getString("token"),
            userId = user.optString("id"),
            displayName = user.optString("display_name"),
            username = user.optString("username"),
            role = user.optString("role"),
            workshopId = user.optString("workshop_id"),
            workshopName = user.optString("workshop_name")
        )
    }

    private fun request(path: String, method: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = (URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 12 s to connect and 18 s to read.
            connectTimeout = 12000
            readTimeout = 18000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Api-Key", BuildConfig.API_KEY)
            // A null or blank token sends no Authorization header, which is how status, login and
            // setup_admin go out.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        if (body != null) {
            // The body must be written before responseCode is read, since reading the status sends
            // the request.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Non-2xx responses expose their body through errorStream, which can be null, so the safe
        // calls turn that case into an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // An empty or non-JSON body becomes an empty JSONObject instead of throwing, so the status
        // check below still runs.
        val json = runCatching { JSONObject(response.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        // Fails on any non-2xx status, or on a 2xx body whose "ok" is false. A 2xx body without
        // "ok" passes, because the default is true. For example, a 200 response with
        // {"ok":false,"message":"x"} throws "x", and a 500 response with an empty body throws the
        // status-code fallback text.
        if (status !in 200..299 || !json.optBoolean("ok", status in 200..299)) {
            throw IllegalStateException(
                json.optString("message")
                    .ifBlank { json.optString("error") }
                    .ifBlank { "Error de servidor ($status)" }
            )
        }
        return json
    }
}
