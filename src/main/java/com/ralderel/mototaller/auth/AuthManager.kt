/*
 * Persists the current AuthSession in a private SharedPreferences file, one string per field, so
 * the session survives app restarts. save writes every field plus a separate last-workshop key.
 * load rebuilds the session only when a non-blank token is stored, and clear removes the session
 * keys but leaves last_workshop_id in place.
 */
package com.ralderel.mototaller.auth

import android.content.Context

class AuthManager(context: Context) {
    /**
     * The application context is used so the preferences holder does not keep a reference to
     * whatever Context was passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences("mototaller_auth", Context.MODE_PRIVATE)

    fun load(): AuthSession? {
        // A missing or blank token means no session, even if the other fields are still stored.
        val token = prefs.getString("token", null)?.takeIf { it.isNotBlank() } ?: return null
        return AuthSession(
            token = token,
            userId = prefs.getString("user_id", "").orEmpty(),
            displayName = prefs.getString("display_name", "").orEmpty(),
            username = prefs.getString("username", "").orEmpty(),
            role = prefs.getString("role", "").orEmpty(),
            workshopId = prefs.getString("workshop_id", "").orEmpty(),
            workshopName = prefs.getString("workshop_name", "").orEmpty()
        )
    }

    /**
     * apply commits to disk asynchronously, but the in-memory preferences update at once, so a
     * following load sees the new values.
     */
    fun save(session: AuthSession) {
        prefs.edit()
            .putString("token", session.token)
            .putString("user_id", session.userId)
            .putString("display_name", session.displayName)
            .putString("username", session.username)
            .putString("role", session.role)
            .putString("workshop_id", session.workshopId)
            .putString("workshop_name", session.workshopName)
            .putString("last_workshop_id", session.workshopId)
            .apply()
    }

    // ID del ultimo taller usado, persistido aparte del token para que siga disponible
    // aunque se cierre la sesion.
    fun lastWorkshopId(): String = prefs.getString("last_workshop_id", "").orEmpty()

    /**
     * Removes the keys save writes for the session, so load returns null afterwards because the
     * token is gone.
     */
    fun clear() {
        prefs.edit()
            .remove("token")
            .remove("user_id")
            .remove("display_name")
            .remove("username")
            .remove("role")
            .remove("workshop_id")
            .remove("workshop_name")
            .apply()
    }
}
