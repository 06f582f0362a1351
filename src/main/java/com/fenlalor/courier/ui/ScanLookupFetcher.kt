/*
 * Packages a single code lookup as a suspend function object, so the lookup can be handed over and
 * run later.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierScanLookupResponse
import com.fenlalor.courier.data.CourierSession

class ScanLookupFetcher(
                private val api: CourierApiClient,
                private val session: CourierSession,
                private val code: String
        ) : suspend () -> CourierScanLookupResponse {
    /**
     * Each call reads the session's base URL and token at that moment, then returns whatever the
     * API client's scan lookup gives.
     */
    override suspend fun invoke(): CourierScanLookupResponse {
        return api.scanLookup(
                baseUrl = session.baseUrl,
                token = session.token,
                rawCode = code,
        )
    }
}
