/*
 * Defines the app's four tabs, each pairing a display label with a filled Material icon;
 * declaration order fixes each entry's ordinal and the order that entries returns.
 */
package com.fenlalor.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

enum class CourierTab(val label: String, val icon: ImageVector) {
    HOME("الباركود", Icons.Filled.QrCodeScanner),
    ORDERS("الشحنات", Icons.Filled.LocalShipping),
    COMMISSIONS("عمولاتي", Icons.Filled.AccountBalanceWallet),
    PROFILE("حسابي", Icons.Filled.Person),
}
