/*
 * Builds the home list row renderer. Each index is cast to CourierOrder, its four click actions
 * are built with the order action helpers, and the order and actions go to ShipmentOrderCard.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenlalor.courier.data.CourierOrder

internal fun courierHomeItemContent(
    items: List<Any>,
    onSelectOrder: (CourierOrder) -> Unit,
    onCall: (String) -> Unit,
    onWhatsApp: (CourierOrder) -> Unit,
    onNavigateMaps: (CourierOrder) -> Unit,
): (@Composable LazyItemScope.(Int) -> Unit) = { i ->
    val ord = items[i] as CourierOrder
    val onDetail = remember(onSelectOrder, ord) {
        // Each action is remembered against its callback and order, so a new lambda is made only
        // when one of them changes, and ShipmentOrderCard otherwise gets the same instance on
        // recomposition.
        courierOrderSelectAction(onSelectOrder, ord)
    }
    val onCallRow = remember(onCall, ord) {
        courierOrderCallAction(onCall, ord)
    }
    val onWhatsAppRow = remember(onWhatsApp, ord) {
        courierOrderWhatsAppAction(onWhatsApp, ord)
    }
    val onMapsRow = remember(onNavigateMaps, ord) {
        courierOrderMapsAction(onNavigateMaps, ord)
    }
    ShipmentOrderCard(ord, onDetail, onCallRow, onWhatsAppRow, onMapsRow)
}
