/*
 * Sends a login through the API client, reading the username and PIN from Compose state only at
 * the moment of the call.
 */
package com.fenlalor.courier.ui

import androidx.compose.runtime.MutableState

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierLoginResponse

suspend fun courierLogin(
    api: CourierApiClient,
    baseUrl: String,
    username: MutableState<String>,
    pin: MutableState<String>,
): CourierLoginResponse = api.login(baseUrl, username.value, pin.value)
