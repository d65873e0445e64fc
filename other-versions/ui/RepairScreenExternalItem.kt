/*
 * Places the spare-part entry form of the repair screen inside a titled section. It only wraps the
 * section around RepairScreenExternalContent and forwards every parameter unchanged. The content
 * composable therefore works on the same MutableState objects the caller owns: the form fields,
 * the busy flag, the notice and the screen's loaded order data.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope

/**
 * As an extension on LazyItemScope, it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.RepairScreenExternalItem(
    scope: CoroutineScope,
    vm: WorkshopViewModel,
    workOrder: WorkOrderEntity,
    orderId: String,
    context: Context,
    extDesc: MutableState<String>,
    addingExternal: MutableState<Boolean>,
    extQty: MutableState<String>,
    extBuy: MutableState<String>,
    extSale: MutableState<String>,
    actionNotice: MutableState<String?>,
    order: MutableState<WorkOrderEntity?>,
    reception: MutableState<ReceptionEntity?>,
    bike: MutableState<MotorcycleEntity?>,
    orderParts: MutableState<List<WorkOrderPartEntity>>,
    services: MutableState<List<WorkOrderServiceEntity>>,
    diagnostic: MutableState<String>,
    discountText: MutableState<String>,
    paymentMethod: MutableState<String>,
    servicePhotos: MutableState<List<PhotoEntity>>,
) {
    // The title reads "Add spare part". The subtitle tells the user that parts are recorded
    // directly on each repair and that the app keeps no parts inventory.
    Section(
        "Agregar refacción",
        "Las refacciones se registran directamente en cada reparación. Ya no existe un inventario de piezas dentro de la app."
    ) {
        // Named arguments keep the many MutableState<String> holders of the same type from being
        // swapped by position.
        RepairScreenExternalContent(
            scope = scope,
            vm = vm,
            workOrder = workOrder,
            orderId = orderId,
            context = context,
            extDesc = extDesc,
            addingExternal = addingExternal,
            extQty = extQty,
            extBuy = extBuy,
            extSale = extSale,
            actionNotice = actionNotice,
            order = order,
            reception = reception,
            bike = bike,
            orderParts = orderParts,
            services = services,
            diagnostic = diagnostic,
            discountText = discountText,
            paymentMethod = paymentMethod,
            servicePhotos = servicePhotos,
        )
    }
}
