/*
 * Holds fixed Compose slot contents as top-level lambdas, so every caller passing one into a text
 * field or button slot gets the same object instead of a freshly built lambda. The RowScope ones
 * lay out icon, spacer and text side by side inside a button row, and the plain ones fill label or
 * placeholder slots.
 */
package com.fenlalor.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label accepts either identifier, a courier code or a phone number, and the hint below shows
 * one example of each.
 */
private val codeAndPhoneLabel: @Composable () -> Unit = { Text("كود المندوب / رقم الهاتف") }

private val exampleHint: @Composable () -> Unit = { Text("مثال: MND-101 أو 01012345678") }

private val pinLabel: @Composable () -> Unit = { Text("الرقم السري (PIN / كلمة المرور)") }

/**
 * The icon has no content description because the text beside it already states the action; it
 * uses an 18dp icon with an 8dp gap, larger than the 16dp pairs in other rows.
 */
private val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("إرسال كشف التوصيل والعمولة للإدارة عبر واتساب", fontSize = 12.5.sp, fontWeight = FontWeight.Black)
}

private val confirmDeliveryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("تأكيد التسليم / تحديث الحالة", fontSize = 12.5.sp, fontWeight = FontWeight.Black)
}

/**
 * Renders a literal code pattern, not a real tracking code.
 */
private val trackingPrefixLabel: @Composable () -> Unit = { Text("ALD-2611-XXXX") }

/**
 * Names the fields a search is meant to match: tracking code, customer name, phone and city.
 */
private val searchHint: @Composable () -> Unit = {
    Text("بحث بكود التتبع، اسم العميل، الهاتف، أو المدينة...")
}

private val syncNowButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("مزامنة الآن", fontWeight = FontWeight.Bold)
}

private val logoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("تسجيل الخروج", fontWeight = FontWeight.Black)
}

/**
 * Its text marks it optional, and it covers both a delivery note and a return reason.
 */
private val deliveryNoteLabel: @Composable () -> Unit = {
    Text("ملاحظة التسليم / سبب المرتجع (اختياري)")
}

// Slot that intentionally renders nothing.
private val emptyContent: @Composable () -> Unit = {}

/**
 * Text only, yet typed RowScope so it still fits a button content slot.
 */
private val closeButtonContent: @Composable RowScope.() -> Unit = { Text("إغلاق") }

private val scanAnotherButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("مسح أوردر آخر", fontWeight = FontWeight.Black)
}

private val doneText: @Composable RowScope.() -> Unit = { Text("تم") }
