/*
 * Holds one delivery record as immutable values: order and customer details, money amounts, action
 * details, and settlement and sync flags.
 */
package com.fenlalor.courier.data

/**
 * Equality, hashing and copy use every field, including synced, which is true unless passed
 * explicitly.
 */
data class CourierDeliveryLog(
    val id: Long,
    val trackingCode: String,
    val orderNo: String,
    val customerName: String,
    val city: String,
    val codAmount: Double,
    val shippingFee: Double,
    val commissionEarned: Double,
    val actionType: String,
    val scanMethod: String,
    val locationText: String,
    val notes: String,
    val isSettled: Boolean,
    val createdAt: String,
    val synced: Boolean = true
)
