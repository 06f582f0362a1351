/*
 * Binds one order to the select callback as a click action that takes no arguments.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

internal fun courierOrderSelectAction(
    onSelectOrder: (CourierOrder) -> Unit,
    ord: CourierOrder,
): () -> Unit = {
    onSelectOrder(ord)
}
