/*
 * Pairs an ok flag with stats or error text; both default to empty.
 */
package com.fenlalor.courier.data

data class CourierStatsResponse(val ok: Boolean, val stats: CourierStats = CourierStats(), val error: String = "")
