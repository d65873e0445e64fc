package com.ralderel.mototaller.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ralderel.mototaller.BmlLicense
import com.ralderel.mototaller.showUpdateNotification
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    /**
     * A failed check returns retry so WorkManager tries again with backoff; the periodic schedule
     * goes on either way.
     */
    override suspend fun doWork(): Result {
        val release = try {
            UpdateRepository.available()
        } catch (_: Exception) {
            return Result.retry()
        }
        if (release != null) withContext(Dispatchers.IO) {
            showUpdateNotification(applicationContext)
            BmlLicense.event(applicationContext, "update_detected")
        }
        return Result.success()
    }

    companion object {
        /**
         * KEEP leaves an already scheduled check untouched, so calling this on every app start
         * does not reset its timer. The check runs only while some network is connected.
         */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "mototaller-update-check",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 12L, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
            )
        }
    }
}
