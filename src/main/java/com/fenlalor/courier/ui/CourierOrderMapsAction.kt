/*
 * Binds one order to the map navigation callback as an action that takes no arguments.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

internal fun courierOrderMapsAction(
    onNavigateMaps: (CourierOrder) -> Unit,
    ord: CourierOrder,
): () -> Unit = {
    onNavigateMaps(ord)
}
