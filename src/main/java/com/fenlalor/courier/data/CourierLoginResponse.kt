/*
 * Holds a login result: success flag, optional session and error message.
 */
package com.fenlalor.courier.data

data class CourierLoginResponse(
    val ok: Boolean,
    val session: CourierSession? = null,
    val error: String = "",
)
