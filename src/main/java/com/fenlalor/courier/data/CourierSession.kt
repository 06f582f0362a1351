/*
 * Holds a courier's token, baseUrl, ids, contact details, role and commission settings, with no
 * defaults, so every field must be supplied.
 */
package com.fenlalor.courier.data

data class CourierSession(
    val token: String,
    val baseUrl: String,
    val courierId: Int,
    val tenantId: Int,
    val name: String,
    val phone: String,
    val username: String,
    val role: String,
    val commissionType: String,
    val commissionRate: Double,
    val commissionLabel: String,
)
