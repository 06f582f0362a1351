/*
 * Binds one order to the WhatsApp callback as a click action that takes no arguments.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

internal fun courierOrderWhatsAppAction(
    onWhatsApp: (CourierOrder) -> Unit,
    ord: CourierOrder,
): () -> Unit = {
    onWhatsApp(ord)
}
