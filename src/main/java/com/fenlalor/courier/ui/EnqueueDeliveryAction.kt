/*
 * Queues a delivery action for one order in the local store for offline handling, always with the
 * barcode method.
 */
package com.fenlalor.courier.ui

import androidx.compose.runtime.MutableState
import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierOrder

private fun enqueueDeliveryAction(
    store: CourierLocalStore,
    order: CourierOrder,
    actionType: String,
    estComm: Double,
    notes: MutableState<String>,
) {
    // The notes text is read from the state once, at enqueue time, and estComm is passed as the
    // fallback settlement.
    store.enqueueOfflineAction(
        trackingCode = order.trackingCode,
        actionType = actionType,
        method = "barcode",
        notes = notes.value,
        cod = order.city,
        order = order,
        fallbackSettlement = estComm,
    )
}
