/*
 * Wraps the repair evidence controls in a titled section so they can be placed as an item of a
 * lazy list. The item holds references to the shared state holders and launchers and hands them
 * unchanged to RepairEvidenceSectionContent, which draws the controls.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import java.io.File

/**
 * The constructor order differs from RepairEvidenceSectionContent, so the forwarding call below
 * uses named arguments.
 */
internal class RepairEvidenceSectionItem(
    private val orderId: String,
    private val reception: MutableState<ReceptionEntity?>,
    private val repairCategory: MutableState<String>,
    private val customers: State<List<CustomerEntity>>,
    private val order: MutableState<WorkOrderEntity?>,
    private val context: Context,
    private val showServiceGallery: MutableState<Boolean>,
    private val pendingRepairFile: MutableState<File?>,
    private val repairTake: ManagedActivityResultLauncher<Uri, Boolean>,
    private val repairGallery: ManagedActivityResultLauncher<String, Uri?>,
    private val repairPermission: ManagedActivityResultLauncher<String, Boolean>,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Section("Evidencias de reparación") {
            // Named arguments matter here because several parameters share the MutableState type,
            // and positional passing could silently swap them. A new content instance is built on
            // each recomposition, which costs little because it holds only references. The Section
            // block's receiver, this, serves as the ColumnScope.
            RepairEvidenceSectionContent(
                repairCategory = repairCategory,
                reception = reception,
                customers = customers,
                orderId = orderId,
                order = order,
                pendingRepairFile = pendingRepairFile,
                context = context,
                showServiceGallery = showServiceGallery,
                repairTake = repairTake,
                repairGallery = repairGallery,
                repairPermission = repairPermission,
            ).invoke(this)
        }
    }
}
