/*
 * No-argument action that hands the bound order to the WhatsApp callback.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class WhatsAppAction(private val onWhatsApp: (CourierOrder) -> Unit, private val ord: CourierOrder) :
        () -> Unit {
    override fun invoke() {
        onWhatsApp(ord)
    }
}
