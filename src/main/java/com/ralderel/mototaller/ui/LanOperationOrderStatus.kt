package com.ralderel.mototaller.ui

import android.content.Context

import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox

/** Latest status still pending in the outbox for the given order, if any. */
internal fun lookUpOrderStatus(
    context: Context,
    profile: LanProfile,
    fixedOrderId: String,
): String? = LanOutbox(context).use { outbox ->
    outbox.pending(profile)
        .lastOrNull { action ->
            action.action == "setOrderStatus" &&
                action.payload?.optString("orderId") == fixedOrderId
        }
        ?.payload?.optString("status")
}
