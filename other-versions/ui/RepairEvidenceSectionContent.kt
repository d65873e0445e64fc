/*
 * Renders the controls for adding repair photo evidence inside a column: a picker for the repair
 * moment, a camera button and two gallery buttons. The chosen moment is kept in repairCategory,
 * and the camera handler receives that holder along with the order, reception, customer list and
 * pending file holders, so the picker should be set before the camera is used. Each control only
 * writes shared state or starts an activity launcher. Results arrive in whatever callbacks those
 * launchers were registered with.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import java.io.File

/**
 * Implements a composable lambda with a ColumnScope receiver, so it can be passed or invoked
 * wherever such a content block is expected. All state lives in the injected holders, not in the
 * instance.
 */
internal class RepairEvidenceSectionContent(
    private val repairCategory: MutableState<String>,
    private val reception: MutableState<ReceptionEntity?>,
    private val customers: State<List<CustomerEntity>>,
    private val orderId: String,
    private val order: MutableState<WorkOrderEntity?>,
    private val pendingRepairFile: MutableState<File?>,
    private val context: Context,
    private val showServiceGallery: MutableState<Boolean>,
    private val repairTake: ManagedActivityResultLauncher<Uri, Boolean>,
    private val repairGallery: ManagedActivityResultLauncher<String, Uri?>,
    private val repairPermission: ManagedActivityResultLauncher<String, Boolean>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Each option is its own label, and a selection overwrites repairCategory directly.
        Picker(
            "Momento",
            listOf("ANTES", "DURANTE", "DESPUÉS"),
            repairCategory.value,
            { it },
            { v -> repairCategory.value = v }
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    repairCamera(
                        context,
                        repairTake,
                        repairPermission,
                        reception,
                        customers,
                        orderId,
                        order,
                        repairCategory,
                        pendingRepairFile
                    )
                },
                modifier = Modifier.weight(1f)
            ) { Text("📷 Cámara") }
            // Only sets the flag to true; nothing in this class sets it back to false.
            OutlinedButton(
                onClick = { showServiceGallery.value = true },
                modifier = Modifier.weight(1f)
            ) { Text("🖼 Galería") }
        }
        // Starts the gallery launcher with an image MIME filter; the result, typed Uri?, goes to
        // the callback the launcher was registered with.
        OutlinedButton(onClick = { repairGallery.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text("Elegir desde galería (Google Fotos)") }
    }
}
