/*
 * Holds one courier order as an immutable value with customer, delivery, money and stage fields;
 * being a data class, it gets equals, hashCode, copy and toString.
 */
package com.fenlalor.courier.data

/**
 * Every field except trackingUrl must be passed in.
 */
data class CourierOrder(
    val id: Int,
    val trackingCode: String,
    val orderNo: String,
    val customerName: String,
    val phone: String,
    val city: String,
    val address: String,
    val itemsSummary: String,
    val courierName: String,
    val currentLocation: String,
    val total: Double,
    val shippingFee: Double,
    val status: String,
    val stageKey: String,
    val stageTitle: String,
    val notes: String,
    val orderDate: String,
    val deliveredDate: String,
    val deliveredByCourier: String,
    val courierCommission: Double,
    val expectedCommission: Double,
    val trackingUrl: String = ""
)
