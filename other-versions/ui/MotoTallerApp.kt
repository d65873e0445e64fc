/*
 * Adds one lazy-list item holding the reception form's photo section: a category field, buttons
 * that start a camera capture, open the reception gallery or pick an image from the device, and a
 * sideways-scrolling row of thumbnails that can be removed. The caller owns all the state: the
 * photo list, the category, the pending capture category and file, the gallery flag and the saving
 * flag. This code only reads and writes that state or launches the launchers it is given, and
 * their results are handled outside this function. Each photo is a Pair of category and file path.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

private fun LazyListScope.receptionPhotosItem(
    deviceGallery: ManagedActivityResultLauncher<String, Uri?>,
    photos: SnapshotStateList<Pair<String, String>>,
    photoCategory: MutableState<String>,
    saving: MutableState<Boolean>,
    context: Context,
    take: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCaptureCategory: MutableState<String>,
    pendingFile: MutableState<File?>,
    showReceptionGallery: MutableState<Boolean>,
) {
    // Every input here is disabled while saving.value is true.
    item {
        Section("4. Fotografías", "Agrega evidencia de cómo ingresa la motocicleta.") {
            // Each keystroke goes straight into photoCategory, which is the same state the camera
            // button reads when tapped.
            LabeledField(
                "Categoría (frente, llaves, daño, etc.)",
                photoCategory.value,
                { photoCategory.value = it },
                enabled = !saving.value,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The category is read from photoCategory.value when the button is tapped, not
                // when the lambda is remembered, so later edits to the field still apply.
                val openCamera = remember(context, take, cameraPermission) {
                    {
                        // Passes the permission and capture launchers along with the category and
                        // the pending category and file states; openReceptionCameraForPhoto
                        // decides what goes into them before the capture returns.
                        openReceptionCameraForPhoto(
                            context, cameraPermission, photoCategory, pendingCaptureCategory, take, pendingFile, photoCategory.value,
                        )
                    }
                }
                Button(
                    onClick = openCamera,
                    modifier = Modifier.weight(1f),
                    enabled = !saving.value,
                ) { Text("📷 Tomar foto") }
                // Only raises the flag; whoever reads showReceptionGallery decides what to show.
                OutlinedButton(
                    onClick = { showReceptionGallery.value = true },
                    modifier = Modifier.weight(1f),
                    enabled = !saving.value,
                ) { Text("🖼 Ver galería") }
            }
            val pickDevice = remember(deviceGallery) { { deviceGallery.launch("image/*") } }
            OutlinedButton(onClick = pickDevice, modifier = Modifier.fillMaxWidth(), enabled = !saving.value) {
                Text("📁 Elegir del celular")
            }
            Text("Fotos agregadas: ${photos.size}", style = MaterialTheme.typography.bodySmall)
            // The count above still shows zero when empty; only the thumbnail row is skipped.
            if (photos.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Destructures each Pair as (category, path); index is the photo's position in
                    // this composition and is what the remove lambda uses.
                    photos.forEachIndexed { index, (category, path) ->
                        val removePhoto = remember(index) {
                            {
                                // The bounds check and the saving check run at tap time, so a
                                // removal made while saving, or after the list has already shrunk
                                // below this index, does nothing.
                                if (!saving.value && index < photos.size) photos.removeAt(index)
                            }
                        }
                        LocalPhotoThumbnail(category, path, removePhoto)
                    }
                }
            }
        }
    }
}
