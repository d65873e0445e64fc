/*
 * Queues background sync through WorkManager: a unique periodic job every 15 minutes and a unique
 * one-time job, both waiting for a connected network. schedule starts an immediate run before it
 * registers the periodic job. runNowFresh restarts the one-time job rather than leaving an
 * existing one in place.
 */
package com.ralderel.mototaller.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val periodicName = "mototaller-sync"
    /**
     * Because runNow and runNowFresh share this name, at most one of their one-time syncs is
     * queued or running at any time.
     */
    private const val oneTimeName = "mototaller-sync-now"

    fun schedule(context: Context) {
        runNow(context)
        // With KEEP, a periodic job that already exists under this name is left unchanged, so a
        // new interval or new constraints do not take effect.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            periodicName,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints())
                .build()
        )
    }

    fun runNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            oneTimeName,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints())
                .build()
        )
    }

    /**
     * REPLACE cancels any queued or running one-time sync under the shared name and enqueues a new
     * one.
     */
    fun runNowFresh(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            oneTimeName,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints())
                .build()
        )
    }

    private fun constraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
}
