/*
 * Draws the inside of one commission log card: code, customer and city, cash and commission,
 * delivered or returned, settled or not, the time, and a mark on actions still queued offline.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenlalor.courier.data.CourierDeliveryLog

/**
 * The card keeps no state and reads only log and palette: three text lines sit between two rows
 * whose items are pushed to opposite edges, all with 4.dp gaps inside 14.dp padding.
 */
@Composable
fun CourierCommissionsCardContent(log: CourierDeliveryLog, palette: CourierPalette) {
    // Only the exact lowercase "returned" counts as a return. Any other actionType, including
    // another letter case or a blank one, is drawn with the delivered label in emerald.
    val returned = log.actionType == "returned"
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(log.trackingCode, color = palette.gold, fontWeight = FontWeight.Black)
            Text(if (returned) "مرتجع" else "تم التسليم", color = if (returned) palette.rose else palette.emerald)
        }
        // Blank parts are dropped before joining. A log with no city shows just the customer name
        // with no trailing separator, and with both blank the line is empty.
        Text(listOf(log.customerName, log.city).filter { it.isNotBlank() }.joinToString(" • "), color = palette.textPrimary)
        Text("التحصيل: ${money(log.codAmount)} • العمولة: ${money(log.commissionEarned)}", color = palette.platinum)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                when {
                    // Order matters here: an unsynced log shows the waiting text in violet even
                    // when isSettled is true, because the settled check is reached only for synced
                    // logs.
                    !log.synced -> "بانتظار المزامنة"
                    log.isSettled -> "تمت التسوية"
                    else -> "لم تتم التسوية"
                },
                color = if (log.synced) palette.textMuted else palette.violet,
            )
            // createdAt is shown exactly as stored, with no parsing or reformatting.
            Text(log.createdAt, color = palette.textMuted)
        }
    }
}
