/*
 * Runs the LAN outbox push in the background through WorkManager. start schedules a 15-minute
 * periodic job and now queues a single immediate run. Both use unique names and both wait for a
 * connected network. Each run hands the work to LanOutbox.syncDetailed and maps its outcome onto a
 * WorkManager result.
 */
package com.ralderel.mototaller.lan

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ralderel.mototaller.auth.LanConnection
import java.util.concurrent.TimeUnit

class LanSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val lan = LanConnection(applicationContext)
        // Nothing to sync until a LAN profile has been configured
        if (lan.currentProfile() == null) return Result.success()
        return try {
            val outcome = LanOutbox.syncDetailed(applicationContext, lan)
            // retryLater asks WorkManager to run the job again after its backoff delay. Any other
            // outcome counts as success, including one that reports failed items.
            if (outcome.retryLater) Result.retry() else Result.success()
        } catch (_: Exception) {
            // Any exception from the sync is also treated as transient and retried.
            Result.retry()
        }
    }

    companion object {
        private fun constraints(): Constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        fun start(context: Context) {
            // KEEP leaves an already scheduled job in place, so calling start again does not reset
            // its timer. 15 minutes is the shortest period WorkManager allows.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "mototaller-lan-outbox",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(LanSyncWorker::class.java, 15L, TimeUnit.MINUTES)
                    .setConstraints(constraints())
                    .build()
            )
        }

        fun now(context: Context) {
            // REPLACE cancels any unfinished earlier request under this name. Because the name
            // differs from the periodic one, the periodic job is left untouched.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "mototaller-lan-outbox-now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(LanSyncWorker::class.java)
                    .setConstraints(constraints())
                    .build()
            )
        }
    }
}
