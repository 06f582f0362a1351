/*
 * Fetches statistics for the period given at construction as a suspend function object, passing
 * the session's base URL and token to the API client.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierSession
import com.fenlalor.courier.data.CourierStatsResponse

class StatsFetcher(
                private val api: CourierApiClient,
                private val session: CourierSession,
                private val period: String
        ) : suspend () -> CourierStatsResponse {
    override suspend fun invoke(): CourierStatsResponse {
        // The period string goes through unchanged; nothing here checks it.
        return api.fetchStats(baseUrl = session.baseUrl, token = session.token, period = period)
    }
}
