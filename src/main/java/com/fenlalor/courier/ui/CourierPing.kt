/*
 * Hands a ping for the given base URL to the API client.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierPingResponse

suspend fun courierPing(api: CourierApiClient, baseUrl: String): CourierPingResponse = api.ping(baseUrl)
