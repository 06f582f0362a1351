/*
 * Binds an order's phone number to the call callback as a click action.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

internal fun courierOrderCallAction(
    onCall: (String) -> Unit,
    ord: CourierOrder,
): () -> Unit = {
    onCall(ord.phone)
}
