/*
 * Fetches the courier's orders from the API as a suspend function object, using the session's base
 * URL and token.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierOrdersResponse
import com.fenlalor.courier.data.CourierSession

class OrdersFetcher(private val api: CourierApiClient, private val session: CourierSession) :
        suspend () -> CourierOrdersResponse {
    override suspend fun invoke(): CourierOrdersResponse {
        // Filters are fixed: filter is always "all" and query is always empty, whatever the
        // caller wants.
        return api.fetchOrders(
                baseUrl = session.baseUrl,
                token = session.token,
                filter = "all",
                query = "",
        )
    }
}
