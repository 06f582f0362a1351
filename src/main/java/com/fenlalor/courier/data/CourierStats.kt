/*
 * Holds a courier's delivery counts and money totals for today, a chosen period and all time, plus
 * commission settings and logs.
 */
package com.fenlalor.courier.data

/**
 * Every field has a default, so CourierStats() means zero totals, period "all", fixed commission
 * and no logs.
 */
data class CourierStats(
    val todayCount: Int = 0,
    val todayCod: Double = 0.0,
    val todayCommission: Double = 0.0,
    val period: String = "all",
    val periodCount: Int = 0,
    val periodCod: Double = 0.0,
    val periodCommission: Double = 0.0,
    val totalCount: Int = 0,
    val totalCod: Double = 0.0,
    val totalShipping: Double = 0.0,
    val totalCommission: Double = 0.0,
    val pendingCommission: Double = 0.0,
    val settledCommission: Double = 0.0,
    val commissionType: String = "fixed",
    val commissionRate: Double = 0.0,
    val commissionLabel: String = "",
    val logs: List<CourierDeliveryLog> = emptyList()
)
