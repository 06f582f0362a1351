/*
 * Draws one shipment as a card: its code, customer, city and address, the amount to collect and
 * its status, with four actions: select it for confirmation, call, WhatsApp and maps.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenlalor.courier.data.CourierOrder

/**
 * Colours come from LocalCourierPalette at the call site, while CourierCommissionsCardContent
 * takes its palette as a parameter.
 */
@Composable
fun ShipmentOrderCard(
    order: CourierOrder,
    onSelectOrder: () -> Unit,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onNavigateMaps: () -> Unit,
) {
    val pal = LocalCourierPalette.current
    // A tap on the card body and the first text button both call onSelectOrder, so selecting and
    // confirming lead to the same place. Each of the other three buttons calls its own lambda.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelectOrder),
        shape = RoundedCornerShape(18.dp),
        color = pal.card,
        border = BorderStroke(1.dp, pal.cardBorder),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(order.trackingCode, color = pal.gold, fontWeight = FontWeight.Black)
                // A non-blank stageTitle is shown. When it is blank, the raw status is shown
                // instead, so a blank title with status "pending" shows "pending".
                Text(order.stageTitle.ifBlank { order.status }, color = pal.cyan)
            }
            Text(order.customerName, color = pal.textPrimary, fontWeight = FontWeight.Bold)
            // City and address follow the same blank-dropping join as the commissions card, so a
            // missing part leaves no dangling separator.
            Text(listOf(order.city, order.address).filter { it.isNotBlank() }.joinToString(" • "), color = pal.textMuted)
            // The amount goes through the shared money() formatter, so it reads the same as
            // amounts on the other screens.
            Text("المبلغ: " + money(order.total), color = pal.emerald)
            Row(Modifier.fillMaxWidth()) {
                // The label-to-lambda pairs fix the button order. Each TextButton takes weight 1f,
                // so the four share the row width equally, with only 2.dp content padding.
                listOf("تأكيد" to onSelectOrder, "اتصال" to onCall, "واتساب" to onWhatsApp, "الخريطة" to onNavigateMaps)
                    .forEach { (label, action) ->
                        TextButton(onClick = action, Modifier.weight(1f), contentPadding = PaddingValues(2.dp)) { Text(label) }
                    }
            }
        }
    }
}
