/*
 * No-argument action that passes the bound order's phone number to the call callback.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class CallPhoneAction(private val onCall: (String) -> Unit, private val ord: CourierOrder) :
        () -> Unit {
    override operator fun invoke() {
        onCall(ord.phone)
    }
}
