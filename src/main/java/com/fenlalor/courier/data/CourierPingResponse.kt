/*
 * Reports an ok flag with the server time or an error text.
 */
package com.fenlalor.courier.data

/**
 * Both strings are empty unless they are set.
 */
data class CourierPingResponse(
    val ok: Boolean,
    val serverTime: String = "",
    val error: String = ""
)
