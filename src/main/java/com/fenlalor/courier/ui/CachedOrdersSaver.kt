/*
 * Stores the orders from an already fetched response in the local store when invoked, as a suspend
 * function object.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierOrdersResponse

class CachedOrdersSaver(
                private val store: CourierLocalStore,
                private val ordRes: CourierOrdersResponse
        ) : suspend () -> Unit {
    override suspend fun invoke() {
        store.cacheOrders(ordRes.orders)
    }
}
