/*
 * Copies a picked image into local logo storage, queues its path for upload, starts a sync and
 * reports the outcome through Compose state.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.sync.SyncScheduler
import com.ralderel.mototaller.util.WorkshopLogoStore

suspend fun saveWorkshopLogo(
    context: Context,
    workshopId: String,
    uri: Uri,
    vm: WorkshopViewModel,
    logoRefresh: MutableIntState,
    logoMessage: MutableState<String>
) {
    // Any exception from saving, queueing or scheduling skips the refresh bump and shows an error
    // instead.
    runCatching {
        val file = WorkshopLogoStore.saveFromUri(context, workshopId, uri)
        vm.repo.queueWorkshopLogo(workshopId, file.absolutePath)
        SyncScheduler.runNow(context)
        file
    }.onSuccess {
        // Bumping the counter gives observers a new value even when the saved path is unchanged.
        logoRefresh.intValue += 1
        logoMessage.value = "Logo del taller actualizado correctamente."
    }.onFailure {
        // Uses the fixed fallback text when the exception carries no message.
        logoMessage.value = it.message ?: "No fue posible guardar el logo."
    }
}
