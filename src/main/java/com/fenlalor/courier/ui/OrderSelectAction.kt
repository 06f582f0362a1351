/*
 * Binds one order to the select callback so it can be passed where a no-argument action is
 * expected.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class OrderSelectAction(
                private val onSelectOrder: (CourierOrder) -> Unit,
                private val ord: CourierOrder
        ) : () -> Unit {
    override fun invoke() {
        onSelectOrder(ord)
    }
}
