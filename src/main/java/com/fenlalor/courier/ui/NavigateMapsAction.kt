/*
 * No-argument action that hands the bound order to the maps navigation callback when invoked.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class NavigateMapsAction(
                private val onNavigateMaps: (CourierOrder) -> Unit,
                private val ord: CourierOrder
        ) : () -> Unit {
    override fun invoke() {
        onNavigateMaps(ord)
    }
}
