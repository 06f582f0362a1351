/*
 * Holds fixed Compose slot contents as top-level lambdas, so every caller passing one into a text
 * field or button slot gets the same object instead of a freshly built lambda. The RowScope ones
 * lay out icon, spacer and text side by side inside a button row, and the plain ones fill label or
 * placeholder slots.
 *
 * Below them, CourierAppRoot opens the login screen or the main screen with its four tabs, and
 * each screen fills those slots.
 */
package com.fenlalor.courier.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.courier.CourierScannerActivity
import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierConfirmResponse
import com.fenlalor.courier.data.CourierDeliveryLog
import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierOrder
import com.fenlalor.courier.data.CourierOrdersResponse
import com.fenlalor.courier.data.CourierSession
import com.fenlalor.courier.data.CourierStats
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/** Error texts of the API client that mean the server could not be reached at all. */
private const val UNREACHABLE_PREFIX = "تعذر الاتصال"

internal fun money(v: Double): String = String.format(Locale.US, "%.2f", v) + " ج.م"

private fun Context.startUri(action: String, uri: String) {
    runCatching { startActivity(Intent(action, Uri.parse(uri))) }
}

private fun Context.dialPhone(phone: String) {
    if (phone.isNotBlank()) startUri(Intent.ACTION_DIAL, "tel:$phone")
}

private fun Context.sendOnTheWay(order: CourierOrder) {
    val url = CourierApiClient.buildWhatsAppOnTheWayUrl(order.phone, order.trackingCode, order.customerName)
    if (url.isNotBlank()) startUri(Intent.ACTION_VIEW, url)
}

private fun Context.navigateTo(order: CourierOrder) {
    val query = CourierApiClient.buildMapsDestinationQuery(order.city, order.address)
    if (query.isNotBlank()) startUri(Intent.ACTION_VIEW, "geo:0,0?q=" + Uri.encode(query))
}

/**
 * Opens the main screen when the store holds a session and the login screen otherwise; logging in
 * saves the session, and logging out clears it (the store keeps the server address and theme).
 */
@Composable
fun CourierAppRoot(
    store: CourierLocalStore,
    apiClient: CourierApiClient,
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
) {
    var session by remember { mutableStateOf(store.loadSession()) }
    Surface(Modifier.fillMaxSize(), color = LocalCourierPalette.current.bg) {
        val current = session
        if (current == null) {
            LoginScreen(store, apiClient) {
                store.saveSession(it)
                session = it
            }
        } else {
            MainScreen(store, apiClient, current, isDarkTheme, onThemeChange) {
                store.clearSession()
                session = null
            }
        }
    }
}

@Composable
private fun LoginScreen(store: CourierLocalStore, api: CourierApiClient, onLoggedIn: (CourierSession) -> Unit) {
    val pal = LocalCourierPalette.current
    val scope = rememberCoroutineScope()
    var baseUrl by remember { mutableStateOf(store.getBaseUrl()) }
    val username = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    fun saveBaseUrl(): String {
        store.setBaseUrl(baseUrl)
        return store.getBaseUrl().also { baseUrl = it }
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("تسجيل دخول المندوب", color = pal.gold, fontSize = 24.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("عنوان السيرفر") }, singleLine = true)
        OutlinedButton(
            onClick = {
                val base = saveBaseUrl()
                busy = true
                scope.launch {
                    val res = withContext(Dispatchers.IO) { courierPing(api, base) }
                    message = if (res.ok) "متصل بالسيرفر • ${res.serverTime}" else res.error
                    busy = false
                }
            },
            enabled = !busy,
        ) { Text("فحص الاتصال") }
        OutlinedTextField(
            username.value, { username.value = it }, Modifier.fillMaxWidth(),
            label = codeAndPhoneLabel, placeholder = exampleHint, singleLine = true,
        )
        OutlinedTextField(
            pin.value, { pin.value = it }, Modifier.fillMaxWidth(),
            label = pinLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = {
                val base = saveBaseUrl()
                busy = true
                message = ""
                scope.launch {
                    val res = withContext(Dispatchers.IO) { courierLogin(api, base, username, pin) }
                    busy = false
                    val loggedIn = res.session
                    if (res.ok && loggedIn != null) onLoggedIn(loggedIn) else message = res.error
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "جاري الاتصال..." else "تسجيل الدخول", fontWeight = FontWeight.Black) }
        if (message.isNotEmpty()) Text(message, color = pal.textMuted)
    }
}

@Composable
private fun MainScreen(
    store: CourierLocalStore,
    api: CourierApiClient,
    session: CourierSession,
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    var tab by rememberSaveable { mutableStateOf(CourierTab.HOME) }
    var picked by remember { mutableStateOf<CourierOrder?>(null) }
    Scaffold(
        containerColor = LocalCourierPalette.current.bg,
        bottomBar = {
            NavigationBar {
                CourierTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                CourierTab.HOME -> HomeTab(store, api, session, picked) { picked = null }
                CourierTab.ORDERS -> OrdersTab(store, api, session) {
                    picked = it
                    tab = CourierTab.HOME
                }
                CourierTab.COMMISSIONS -> CommissionsTab(store, api, session)
                CourierTab.PROFILE -> ProfileTab(store, api, session, isDarkTheme, onThemeChange, onLogout)
            }
        }
    }
}

@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    val pal = LocalCourierPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = pal.card,
        border = BorderStroke(1.dp, pal.cardBorder),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** The scrolling list that each of the barcode, orders and commissions tabs fills. */
@Composable
private fun TabColumn(content: LazyListScope.() -> Unit) = LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

@Composable
private fun Figure(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = LocalCourierPalette.current.textMuted)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * The barcode tab: a code scanned or typed is looked up on the server (or in the cached orders
 * when the server can't be reached), and the order found is confirmed as delivered or returned;
 * a confirmation that can't reach the server is queued for a later sync.
 */
@Composable
private fun HomeTab(
    store: CourierLocalStore,
    api: CourierApiClient,
    session: CourierSession,
    picked: CourierOrder?,
    onPickedShown: () -> Unit,
) {
    val pal = LocalCourierPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var order by remember { mutableStateOf<CourierOrder?>(null) }
    var confirming by remember { mutableStateOf(false) }
    var actionType by remember { mutableStateOf("delivered") }
    val notes = remember { mutableStateOf("") }
    var result by remember { mutableStateOf<CourierConfirmResponse?>(null) }
    var cached by remember { mutableStateOf<List<CourierOrder>>(emptyList()) }
    LaunchedEffect(Unit) { cached = withContext(Dispatchers.IO) { store.loadCachedOrders() } }

    fun openConfirmation(o: CourierOrder) {
        order = o
        result = null
        message = ""
        confirming = true
    }
    LaunchedEffect(picked) {
        if (picked != null) {
            openConfirmation(picked)
            onPickedShown()
        }
    }

    fun lookup(raw: String) {
        busy = true
        message = ""
        order = null
        result = null
        confirming = false
        scope.launch {
            val res = withContext(Dispatchers.IO) { ScanLookupFetcher(api, session, raw)() }
            val offline = if (!res.ok && res.error.startsWith(UNREACHABLE_PREFIX)) {
                withContext(Dispatchers.IO) { courierCachedOrder(store, raw) }
            } else null
            order = res.order ?: offline
            message = when {
                offline != null -> "بدون اتصال: بيانات الشحنة من النسخة المحفوظة"
                !res.ok -> res.error
                else -> ""
            }
            busy = false
        }
    }

    fun confirm(o: CourierOrder) {
        busy = true
        message = ""
        scope.launch {
            var res = withContext(Dispatchers.IO) { requestDeliveryConfirmation(api, session, o, actionType, notes) }
            if (!res.ok && res.error.startsWith(UNREACHABLE_PREFIX)) {
                val estimate = if (actionType == "delivered") {
                    CourierApiClient.calcCommission(session.commissionType, session.commissionRate, o.total, o.shippingFee)
                } else 0.0
                withContext(Dispatchers.IO) { enqueueDeliveryAction(store, o, actionType, estimate, notes) }
                res = CourierConfirmResponse(
                    ok = true, actionType = actionType, trackingCode = o.trackingCode, customerName = o.customerName,
                    phone = o.phone, codAmount = o.total, commissionEarned = estimate, savedOffline = true,
                )
            }
            busy = false
            if (res.ok) {
                result = res
                order = null
                confirming = false
                notes.value = ""
                code = ""
            } else {
                message = res.error
            }
        }
    }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { scanned ->
        scanned.contents?.let {
            code = it
            lookup(it)
        }
    }
    fun scan() = scanLauncher.launch(
        ScanOptions().setCaptureActivity(CourierScannerActivity::class.java).setBeepEnabled(false).setOrientationLocked(true)
    )

    val rows: List<Any> = cached
    TabColumn {
        item {
            SectionCard {
                Text("مرحباً ${session.name}", color = pal.gold, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Button(onClick = { scan() }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("مسح الباركود بالكاميرا", fontWeight = FontWeight.Black)
                }
                OutlinedTextField(
                    code, { code = it }, Modifier.fillMaxWidth(),
                    placeholder = trackingPrefixLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { lookup(code) }),
                    supportingText = if (busy) {
                        { Text("جاري البحث...") }
                    } else emptyContent,
                )
                OutlinedButton(onClick = { lookup(code) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text("بحث عن الشحنة")
                }
                if (message.isNotEmpty()) Text(message, color = pal.rose)
            }
        }
        order?.let { o ->
            item {
                SectionCard {
                    Text(o.trackingCode, color = pal.gold, fontWeight = FontWeight.Black)
                    Figure("العميل", o.customerName)
                    Figure("الهاتف", o.phone)
                    Figure("المدينة", o.city)
                    Figure("العنوان", o.address)
                    Figure("المحتويات", o.itemsSummary)
                    Figure("المطلوب تحصيله", money(o.total))
                    Figure("الحالة", o.stageTitle.ifBlank { o.status })
                    if (!confirming) {
                        Button(onClick = { confirming = true }, modifier = Modifier.fillMaxWidth(), content = confirmDeliveryButtonContent)
                    } else {
                        listOf("delivered" to "تم التسليم", "returned" to "مرتجع").forEach { (type, label) ->
                            Row(
                                Modifier.fillMaxWidth().selectable(actionType == type, onClick = { actionType = type }),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(actionType == type, onClick = null)
                                Text(label)
                            }
                        }
                        OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = deliveryNoteLabel)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { confirm(o) }, enabled = !busy) { Text("إرسال التأكيد", fontWeight = FontWeight.Black) }
                            OutlinedButton(onClick = { confirming = false }, content = closeButtonContent)
                        }
                    }
                }
            }
        }
        result?.let { r ->
            item {
                SectionCard {
                    Text(
                        when {
                            r.savedOffline -> "تم الحفظ بدون اتصال، وسيُرسل عند المزامنة"
                            r.alreadyDelivered -> "هذه الشحنة مؤكدة من قبل"
                            r.actionType == "returned" -> "تم تسجيل المرتجع"
                            else -> "تم التسليم بنجاح"
                        },
                        color = if (r.savedOffline) pal.gold else pal.emerald,
                        fontWeight = FontWeight.Black,
                    )
                    Figure("الشحنة", "${r.trackingCode} • ${r.customerName}")
                    Figure("العمولة", money(r.commissionEarned))
                    if (!r.savedOffline) {
                        Figure("شحنات اليوم", r.todayCount.toString())
                        Figure("تحصيل اليوم", money(r.todayCod))
                        Figure("عمولة اليوم", money(r.todayCommission))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            result = null
                            scan()
                        }, content = scanAnotherButtonContent)
                        TextButton(onClick = { result = null }, content = doneText)
                    }
                }
            }
        }
        items(
            rows.size,
            key = courierHomeItemKey({ (it as CourierOrder).id }, rows),
            contentType = courierHomeItemContentType(courierHomeNoContentType(), rows),
            itemContent = courierHomeItemContent(
                rows,
                onSelectOrder = { openConfirmation(it) },
                onCall = { context.dialPhone(it) },
                onWhatsApp = { context.sendOnTheWay(it) },
                onNavigateMaps = { context.navigateTo(it) },
            ),
        )
    }
}

/**
 * The orders tab: the courier's shipments from the server, cached for offline use, with the four
 * status counts and a local search over code, customer, phone and city.
 */
@Composable
private fun OrdersTab(
    store: CourierLocalStore,
    api: CourierApiClient,
    session: CourierSession,
    onSelectOrder: (CourierOrder) -> Unit,
) {
    val pal = LocalCourierPalette.current
    val context = LocalContext.current
    var orders by remember { mutableStateOf<List<CourierOrder>>(emptyList()) }
    var counts by remember { mutableStateOf<CourierOrdersResponse?>(null) }
    var note by remember { mutableStateOf("جاري تحميل الشحنات...") }
    var query by remember { mutableStateOf("") }
    LaunchedEffect(session) {
        val res = withContext(Dispatchers.IO) { OrdersFetcher(api, session)() }
        note = if (res.ok) {
            withContext(Dispatchers.IO) { CachedOrdersSaver(store, res)() }
            orders = res.orders
            counts = res
            ""
        } else if (res.error.startsWith(UNREACHABLE_PREFIX)) {
            orders = withContext(Dispatchers.IO) { store.loadCachedOrders() }
            "بدون اتصال: الشحنات المحفوظة على الجهاز"
        } else res.error
    }
    val q = query.trim()
    val shown = if (q.isEmpty()) orders else orders.filter { o ->
        listOf(o.trackingCode, o.customerName, o.phone, o.city).any { it.contains(q, ignoreCase = true) }
    }
    val rowContent = CourierOrderItemContent(
        shown,
        onSelectOrder = onSelectOrder,
        onCall = { context.dialPhone(it.phone) },
        onWhatsApp = { context.sendOnTheWay(it) },
        onNavigateMaps = { context.navigateTo(it) },
    )
    TabColumn {
        item {
            SectionCard {
                counts?.let { c ->
                    Figure("قيد الانتظار", c.pendingCount.toString())
                    Figure("خرجت للتوصيل", c.outCount.toString())
                    Figure("تم التسليم", c.deliveredCount.toString())
                    Figure("مرتجع", c.returnedCount.toString())
                }
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = searchHint, singleLine = true)
                if (note.isNotEmpty()) Text(note, color = pal.textMuted)
            }
        }
        items(
            shown.size,
            key = ItemKeyAt({ (it as CourierOrder).id }, shown),
            contentType = ItemContentTypeAt(NullContentType(), shown),
        ) { i -> rowContent(this, i) }
    }
}

private val statsPeriods = listOf("today" to "اليوم", "week" to "الأسبوع", "month" to "الشهر", "all" to "الكل")

/**
 * The commissions tab: the figures of the chosen period, the commission rule, the log with the
 * actions still queued offline first, and a statement sent to the management over WhatsApp.
 */
@Composable
private fun CommissionsTab(store: CourierLocalStore, api: CourierApiClient, session: CourierSession) {
    val pal = LocalCourierPalette.current
    val context = LocalContext.current
    var period by rememberSaveable { mutableStateOf("today") }
    var stats by remember { mutableStateOf<CourierStats?>(null) }
    var pending by remember { mutableStateOf<List<CourierDeliveryLog>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(period) {
        message = "جاري التحميل..."
        val res = withContext(Dispatchers.IO) { StatsFetcher(api, session, period)() }
        pending = withContext(Dispatchers.IO) { store.loadPendingActions() }
        stats = if (res.ok) res.stats else null
        message = res.error
    }
    val s = stats
    val rule = if (s != null) {
        CourierApiClient.formatCommissionRule(s.commissionType, s.commissionRate, s.commissionLabel)
    } else {
        CourierApiClient.formatCommissionRule(session.commissionType, session.commissionRate, session.commissionLabel)
    }
    val periodLabel = statsPeriods.first { it.first == period }.second
    val rows: List<Any> = pending + s?.logs.orEmpty()
    TabColumn {
        item {
            SectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    statsPeriods.forEach { (value, label) ->
                        val chip = Modifier.weight(1f)
                        if (value == period) Button(onClick = {}, chip, contentPadding = PaddingValues(2.dp)) { Text(label) }
                        else OutlinedButton(onClick = { period = value }, chip, contentPadding = PaddingValues(2.dp)) { Text(label) }
                    }
                }
                Text("نظام العمولة: $rule", color = pal.gold, fontWeight = FontWeight.Bold)
                if (message.isNotEmpty()) Text(message, color = pal.rose)
                if (s != null) {
                    Figure("شحنات اليوم", s.todayCount.toString())
                    Figure("تحصيل اليوم", money(s.todayCod))
                    Figure("عمولة اليوم", money(s.todayCommission))
                    Figure("شحنات $periodLabel", s.periodCount.toString())
                    Figure("تحصيل $periodLabel", money(s.periodCod))
                    Figure("عمولة $periodLabel", money(s.periodCommission))
                    Figure("كل الشحنات", s.totalCount.toString())
                    Figure("كل التحصيل", money(s.totalCod))
                    Figure("كل العمولات", money(s.totalCommission))
                    Figure("عمولة غير مسددة", money(s.pendingCommission))
                    Figure("عمولة مسددة", money(s.settledCommission))
                    Button(
                        onClick = {
                            val statement = listOf(
                                "كشف التوصيل والعمولة",
                                "المندوب: ${session.name} (${session.username})",
                                "الفترة: $periodLabel",
                                "عدد الشحنات: ${s.periodCount}",
                                "إجمالي التحصيل: ${money(s.periodCod)}",
                                "العمولة: ${money(s.periodCommission)}",
                                "عمولة غير مسددة: ${money(s.pendingCommission)}",
                                "بانتظار المزامنة: ${pending.size}",
                                "نظام العمولة: $rule",
                            ).joinToString("\n")
                            context.startUri(Intent.ACTION_VIEW, "https://wa.me/?text=" + Uri.encode(statement))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = shareButtonContent,
                    )
                }
            }
        }
        items(
            rows.size,
            key = courierCommissionsItemKey({ (it as CourierDeliveryLog).let { l -> "${l.synced}-${l.id}" } }, rows),
            contentType = courierCommissionsItemContentType({ (it as CourierDeliveryLog).synced }, rows),
            itemContent = courierCommissionsItemContent(rows, pal),
        )
    }
}

/**
 * The profile tab: the courier's details, the theme switch, the offline queue with its sync, and
 * the logout.
 */
@Composable
private fun ProfileTab(
    store: CourierLocalStore,
    api: CourierApiClient,
    session: CourierSession,
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    val pal = LocalCourierPalette.current
    val scope = rememberCoroutineScope()
    var pendingCount by remember { mutableStateOf(0) }
    var syncing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { pendingCount = withContext(Dispatchers.IO) { PendingCountFetcher(store)() } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard {
            Text(session.name, color = pal.gold, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Figure("كود المندوب", session.username)
            Figure("الهاتف", session.phone)
            Figure("الدور", session.role)
            Figure("السيرفر", session.baseUrl)
            Figure(
                "نظام العمولة",
                CourierApiClient.formatCommissionRule(session.commissionType, session.commissionRate, session.commissionLabel),
            )
        }
        SectionCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("الوضع الداكن", Modifier.weight(1f))
                Switch(checked = isDarkTheme, onCheckedChange = onThemeChange)
            }
        }
        SectionCard {
            Figure("إجراءات بانتظار المزامنة", pendingCount.toString())
            Button(
                onClick = {
                    syncing = true
                    scope.launch {
                        val anySuccess = AtomicBoolean()
                        withContext(Dispatchers.IO) { PendingActionsSyncer(store, api, session, anySuccess)() }
                        pendingCount = withContext(Dispatchers.IO) { PendingCountFetcher(store)() }
                        message = when {
                            anySuccess.get() -> "تمت المزامنة، المتبقي: $pendingCount"
                            pendingCount == 0 -> "لا توجد إجراءات بانتظار المزامنة"
                            else -> "لم يُرسل شيء، المتبقي: $pendingCount"
                        }
                        syncing = false
                    }
                },
                enabled = !syncing,
                modifier = Modifier.fillMaxWidth(),
                content = syncNowButtonContent,
            )
            if (message.isNotEmpty()) Text(message, color = pal.textMuted)
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = logoutButtonContent)
    }
}
