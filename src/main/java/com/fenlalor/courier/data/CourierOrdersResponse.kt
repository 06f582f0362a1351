/*
 * Bundles a list of orders, the count for each status and an ok flag.
 */
package com.fenlalor.courier.data

/**
 * Only ok is required, so a failed result can set just ok and error.
 */
data class CourierOrdersResponse(
    val ok: Boolean,
    val pendingCount: Int = 0,
    val outCount: Int = 0,
    val deliveredCount: Int = 0,
    val returnedCount: Int = 0,
    val orders: List<CourierOrder> = emptyList(),
    val error: String = ""
)
