/*
 * Records a repair photo for an order under the selected category, refreshes the displayed photos,
 * posts a notice and requests a sync.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.sync.SyncScheduler
import java.io.File

internal suspend fun repairGalleryUpload(
    vm: WorkshopViewModel,
    orderId: String,
    file: File,
    context: Context,
    repairCategory: MutableState<String>,
    reception: MutableState<ReceptionEntity?>,
    servicePhotos: MutableState<List<PhotoEntity>>,
    actionNotice: MutableState<String?>
) {
    // Only the file's absolute path is passed on, not its contents.
    vm.repo.addRepairPhoto(orderId, repairCategory.value, file.absolutePath)
    refreshServicePhotos(vm, orderId, reception, servicePhotos)
    actionNotice.value = "Evidencia fotográfica agregada correctamente."
    // Runs only if the insert and the refresh did not throw.
    SyncScheduler.runNow(context)
}
