/*
 * Supplies the content for one row of a lazy list of courier orders. invoke looks up the order at
 * the given index and renders it as a ShipmentOrderCard, binding each order callback to that
 * order.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenlalor.courier.data.CourierOrder

internal class CourierOrderItemContent(
    private val items: List<CourierOrder>,
    private val onSelectOrder: (CourierOrder) -> Unit,
    private val onCall: (CourierOrder) -> Unit,
    private val onWhatsApp: (CourierOrder) -> Unit,
    private val onNavigateMaps: (CourierOrder) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index makes this lookup throw.
        val order = items[index]
        // Each remember is keyed on both the callback and the order, so the bound lambda is
        // rebuilt only when one of them changes.
        ShipmentOrderCard(
            order = order,
            onSelectOrder = remember(onSelectOrder, order) {
                { onSelectOrder(order) }
            },
            onCall = remember(onCall, order) {
                { onCall(order) }
            },
            onWhatsApp = remember(onWhatsApp, order) {
                { onWhatsApp(order) }
            },
            onNavigateMaps = remember(onNavigateMaps, order) {
                { onNavigateMaps(order) }
            },
        )
    }
}
