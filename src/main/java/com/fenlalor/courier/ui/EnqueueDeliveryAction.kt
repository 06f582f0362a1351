/*
 * Queues a delivery action for one order in the local store for offline handling, always with the
 * barcode method.
 */
package com.fenlalor.courier.ui

import androidx.compose.runtime.MutableState
import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierOrder

internal fun enqueueDeliveryAction(
    store: CourierLocalStore,
    order: CourierOrder,
    actionType: String,
    estComm: Double,
    notes: MutableState<String>,
) {
    // The notes text is read from the state once, at enqueue time, and estComm is passed as the
    // commission earned.
    store.enqueueOfflineAction(
        trackingCode = order.trackingCode,
        actionType = actionType,
        scanMethod = "barcode",
        notes = notes.value,
        locationText = order.city,
        order = order,
        commissionEarned = estComm,
    )
}
