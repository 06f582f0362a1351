/*
 * Fetches a cached order by its code from the local store; the result may be null.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierOrder

suspend fun courierCachedOrder(store: CourierLocalStore, code: String): CourierOrder? = store.findCachedOrderByCode(code)
