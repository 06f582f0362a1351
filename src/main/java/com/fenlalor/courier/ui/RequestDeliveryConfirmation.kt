/*
 * Sends a delivery confirmation for one order to the server, using the session's base URL and
 * token, and returns the server's confirm response.
 */
package com.fenlalor.courier.ui

import androidx.compose.runtime.MutableState
import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierConfirmResponse
import com.fenlalor.courier.data.CourierOrder
import com.fenlalor.courier.data.CourierSession

internal suspend fun requestDeliveryConfirmation(
    api: CourierApiClient,
    session: CourierSession,
    order: CourierOrder,
    actionType: String,
    notes: MutableState<String>,
): CourierConfirmResponse {
    // actionType is sent as the action type, and the notes text is read once when the request
    // is built.
    return api.confirmDelivery(
        baseUrl = session.baseUrl,
        token = session.token,
        rawCode = order.trackingCode,
        actionType = actionType,
        scanMethod = "barcode",
        notes = notes.value,
    )
}
