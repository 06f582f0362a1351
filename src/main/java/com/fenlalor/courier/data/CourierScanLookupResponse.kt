/*
 * Holds the result of a scan lookup, where `order` stays null and `error` empty unless set.
 */
package com.fenlalor.courier.data

data class CourierScanLookupResponse(
    val ok: Boolean,
    val order: CourierOrder? = null,
    val error: String = "",
)
