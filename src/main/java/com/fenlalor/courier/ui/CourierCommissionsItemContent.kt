/*
 * Builds the lazy-list row renderer for commission entries. Each index is looked up in items, cast
 * to CourierDeliveryLog and drawn inside a full-width card with rounded corners, coloured from the
 * palette.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenlalor.courier.data.CourierDeliveryLog

/**
 * An item that is not a CourierDeliveryLog throws ClassCastException when its row is composed.
 */
internal fun courierCommissionsItemContent(
    items: List<Any>,
    pal: CourierPalette,
): (@Composable LazyItemScope.(Int) -> Unit) = { i ->
    val log = items[i] as CourierDeliveryLog
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = pal.card,
        border = BorderStroke(1.dp, pal.cardBorder),
    ) {
        CourierCommissionsCardContent(log, pal)
    }
}
