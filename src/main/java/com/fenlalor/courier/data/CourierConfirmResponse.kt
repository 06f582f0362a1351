/*
 * Holds the outcome of a courier confirmation, with the order fields, today's running totals, an
 * error text and an offline flag.
 */
package com.fenlalor.courier.data

/**
 * Only ok has no default, so every instance must state success, while any omitted field falls back
 * to zero or an empty string.
 */
data class CourierConfirmResponse(
    val ok: Boolean,
    val alreadyDelivered: Boolean = false,
    val actionType: String = "delivered",
    val trackingCode: String = "",
    val customerName: String = "",
    val phone: String = "",
    val status: String = "",
    val currentLocation: String = "",
    val codAmount: Double = 0.0,
    val commissionEarned: Double = 0.0,
    val waLink: String = "",
    val trackingUrl: String = "",
    val eventTime: String = "",
    val todayCount: Int = 0,
    val todayCod: Double = 0.0,
    val todayCommission: Double = 0.0,
    val pendingCommission: Double = 0.0,
    val error: String = "",
    val savedOffline: Boolean = false
)
