/*
 * Stores sync progress in a private SharedPreferences file and reads it back as a SyncStatus.
 * started marks a run and clears the error. finished records the counts and the outcome. reset
 * wipes every key, so read then returns the defaults. Writes use apply, so reads in the same
 * process see the new values at once.
 */
package com.ralderel.mototaller.sync

import android.content.Context

object SyncStatusStore {
    private const val PREF = "mototaller_sync_status"

    fun read(context: Context): SyncStatus {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return SyncStatus(
            running = prefs.getBoolean("running", false),
            lastSuccess = prefs.getLong("last_success", 0),
            lastError = prefs.getString("last_error", "").orEmpty(),
            sent = prefs.getInt("sent", 0),
            received = prefs.getInt("received", 0)
        )
    }

    fun started(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("running", true)
            .putString("last_error", "")
            .apply()
    }

    fun finished(context: Context, sent: Int, received: Int, error: String = "") {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("running", false)
            .putLong("last_success", if (error.isBlank()) System.currentTimeMillis() else read(context).lastSuccess)
            .putString("last_error", error)
            .putInt("sent", sent)
            .putInt("received", received)
            .apply()
    }

    fun reset(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
