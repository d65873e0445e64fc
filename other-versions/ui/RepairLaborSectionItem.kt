/*
 * Places the labour and service editor of a work order into a titled section as a lazy list item.
 * It carries the view model, the coroutine scope, the work order and the many state holders for
 * services, parts, pricing, discount, payment and photos, and forwards every one by name to
 * RepairScreenServiceContent. Because only the holders are passed, writes made through them are
 * seen by any other composable that shares the same instances.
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
 * workOrder is a plain value while order is a mutable holder of the same entity type. Both are
 * forwarded, so the content receives the value captured at construction as well as a live holder.
 */
internal class RepairLaborSectionItem(
    private val vm: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val context: Context,
    private val svc: MutableState<String>,
    private val addingService: MutableState<Boolean>,
    private val svcPrice: MutableState<String>,
    private val actionNotice: MutableState<String?>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>,
    private val paymentMethod: MutableState<String>,
    private val servicePhotos: MutableState<List<PhotoEntity>>,
    private val scope: CoroutineScope,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Section("Mano de obra / servicio") {
            RepairScreenServiceContent(
                vm = vm,
                workOrder = workOrder,
                orderId = orderId,
                context = context,
                svc = svc,
                addingService = addingService,
                svcPrice = svcPrice,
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
                scope = scope,
            )
        }
    }
}
