/*
 * Holds the result of a public tracking lookup, where `ok` flags success and any text field left
 * unset defaults to empty.
 */
package com.fenlalor.courier.data

data class CourierPublicTrackResponse(
    val ok: Boolean,
    val trackingCode: String = "",
    val status: String = "",
    val currentLocation: String = "",
    val stageTitle: String = "",
    val error: String = "",
)
