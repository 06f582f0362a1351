/*
 * Keeps a courier's offline state on the device. A SharedPreferences file holds the login session,
 * server base URL and theme flag, while a SQLite database holds a snapshot of orders and a queue
 * of actions recorded offline. Orders are written wholesale by cacheOrders and read back by
 * loadCachedOrders, which findCachedOrderByCode scans to match scanned codes. Offline actions
 * enter through enqueueOfflineAction, are listed newest first by loadPendingActions, counted by
 * pendingCount and removed one at a time with deletePendingAction. clearSession wipes credentials
 * and the order cache but keeps the base URL and theme across logouts.
 */
package com.fenlalor.courier.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every instance opens the same database file and the same preferences file, so separate instances
 * share all stored state.
 */
class CourierLocalStore(context: Context) : SQLiteOpenHelper(context, "shop_courier.db", null, 1) {
    /**
     * One preferences file holds the session fields, the base URL and the dark_theme flag, and
     * clearSession relies on all three living here.
     */
    private val prefs = context.getSharedPreferences("shop_courier_prefs", Context.MODE_PRIVATE)

    override fun onCreate(db: SQLiteDatabase) {
        // Because id is an INTEGER PRIMARY KEY it is the rowid, and it holds the order id written
        // by cacheOrders. NOT NULL with defaults means no row can hold NULL, so the string reads
        // in loadCachedOrders get text, not null.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS cached_orders (
                id INTEGER PRIMARY KEY,
                tracking_code TEXT NOT NULL DEFAULT '',
                order_no TEXT NOT NULL DEFAULT '',
                customer_name TEXT NOT NULL DEFAULT '',
                phone TEXT NOT NULL DEFAULT '',
                city TEXT NOT NULL DEFAULT '',
                address TEXT NOT NULL DEFAULT '',
                items_summary TEXT NOT NULL DEFAULT '',
                courier_name TEXT NOT NULL DEFAULT '',
                current_location TEXT NOT NULL DEFAULT '',
                total REAL NOT NULL DEFAULT 0,
                shipping_fee REAL NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT '',
                stage_key TEXT NOT NULL DEFAULT '',
                stage_title TEXT NOT NULL DEFAULT '',
                notes TEXT NOT NULL DEFAULT '',
                order_date TEXT NOT NULL DEFAULT '',
                delivered_date TEXT NOT NULL DEFAULT '',
                delivered_by_courier TEXT NOT NULL DEFAULT '',
                courier_commission REAL NOT NULL DEFAULT 0,
                expected_commission REAL NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // AUTOINCREMENT keeps local_id values from being reused after deletions, so an id handed
        // out by loadPendingActions can't later point to a different queued action.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS pending_actions (
                local_id INTEGER PRIMARY KEY AUTOINCREMENT,
                tracking_code TEXT NOT NULL,
                action_type TEXT NOT NULL,
                scan_method TEXT NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                location_text TEXT NOT NULL DEFAULT '',
                customer_name TEXT NOT NULL DEFAULT '',
                city TEXT NOT NULL DEFAULT '',
                cod_amount REAL NOT NULL DEFAULT 0,
                shipping_fee REAL NOT NULL DEFAULT 0,
                commission_earned REAL NOT NULL DEFAULT 0,
                created_at TEXT NOT NULL
            )
        """.trimIndent())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The base URL is normalized before storage, so getBaseUrl and loadSession return the same
     * form. commission_rate is kept as a string (12.5 becomes "12.5") and parsed back in
     * loadSession. apply() writes to disk asynchronously, but later reads through prefs see the
     * new values at once.
     */
    fun saveSession(session: CourierSession) {
        prefs.edit()
            .putString("token", session.token)
            .putString("base_url", CourierApiClient.normalizeBaseUrl(session.baseUrl))
            .putInt("courier_id", session.courierId)
            .putInt("tenant_id", session.tenantId)
            .putString("name", session.name)
            .putString("phone", session.phone)
            .putString("username", session.username)
            .putString("role", session.role)
            .putString("commission_type", session.commissionType)
            .putString("commission_rate", session.commissionRate.toString())
            .putString("commission_label", session.commissionLabel)
            .apply()
    }

    fun loadSession(): CourierSession? {
        // A missing or whitespace-only token means no one is logged in. Every other field falls
        // back to a default, so a session is returned whenever a non-blank token exists.
        val token = prefs.getString("token", "").orEmpty().trim()
        if (token.isBlank()) return null
        return CourierSession(
            token = token,
            baseUrl = CourierApiClient.normalizeBaseUrl(prefs.getString("base_url", "https://shop.example").orEmpty()),
            courierId = prefs.getInt("courier_id", 0),
            tenantId = prefs.getInt("tenant_id", 1),
            name = prefs.getString("name", "مندوب التوصيل").orEmpty(),
            phone = prefs.getString("phone", "").orEmpty(),
            username = prefs.getString("username", "").orEmpty(),
            role = prefs.getString("role", "courier").orEmpty(),
            commissionType = prefs.getString("commission_type", "fixed").orEmpty(),
            commissionRate = prefs.getString("commission_rate", "25.0")?.toDoubleOrNull() ?: 25.0,
            commissionLabel = prefs.getString("commission_label", "25 ج.م ثابت لكل أوردر").orEmpty(),
        )
    }

    fun clearSession() {
        // Both values are read before clear() runs, since clearing first would lose them. They are
        // written back in the same edit, so the theme and server address survive logout.
        val preservedBaseUrl = getBaseUrl()
        val preservedTheme = isDarkTheme()
        prefs.edit().clear().putString("base_url", preservedBaseUrl).putBoolean("dark_theme", preservedTheme).apply()

        // Cached orders hold customer data, so they go with the session; failures are ignored
        runCatching { writableDatabase.delete("cached_orders", null, null) }
    }

    /**
     * Reads also pass through normalizeBaseUrl, so the default comes back in the same form as a
     * value saved by setBaseUrl.
     */
    fun getBaseUrl(): String = CourierApiClient.normalizeBaseUrl(
        prefs.getString("base_url", "https://shop.example").orEmpty()
    )

    fun setBaseUrl(url: String) {
        prefs.edit().putString("base_url", CourierApiClient.normalizeBaseUrl(url)).apply()
    }

    fun isDarkTheme(): Boolean = prefs.getBoolean("dark_theme", true)

    fun setDarkTheme(dark: Boolean) {
        prefs.edit().putBoolean("dark_theme", dark).apply()
    }

    /**
     * Replaces the whole cache in one transaction: old rows are deleted, every order is inserted,
     * and only setTransactionSuccessful commits. If an insert throws, the previous cache stays. An
     * empty list leaves the table empty. With CONFLICT_REPLACE, orders sharing an id keep the
     * later one, so ids [7, 7] store one row with the second order's fields.
     */
    fun cacheOrders(orders: List<CourierOrder>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("cached_orders", null, null)
            orders.forEach { order ->
                val values = ContentValues().apply {
                    put("id", order.id)
                    put("tracking_code", order.trackingCode)
                    put("order_no", order.orderNo)
                    put("customer_name", order.customerName)
                    put("phone", order.phone)
                    put("city", order.city)
                    put("address", order.address)
                    put("items_summary", order.itemsSummary)
                    put("courier_name", order.courierName)
                    put("current_location", order.currentLocation)
                    put("total", order.total)
                    put("shipping_fee", order.shippingFee)
                    put("status", order.status)
                    put("stage_key", order.stageKey)
                    put("stage_title", order.stageTitle)
                    put("notes", order.notes)
                    put("order_date", order.orderDate)
                    put("delivered_date", order.deliveredDate)
                    put("delivered_by_courier", order.deliveredByCourier)
                    put("courier_commission", order.courierCommission)
                    put("expected_commission", order.expectedCommission)
                }
                db.insertWithOnConflict("cached_orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            // Runs on every path and commits only when setTransactionSuccessful was reached;
            // otherwise the delete is rolled back too.
            db.endTransaction()
        }
    }

    fun loadCachedOrders(): List<CourierOrder> {
        val results = mutableListOf<CourierOrder>()
        // Rows come back highest id first. Columns are looked up by name, so the column order of
        // SELECT * doesn't matter, and a missing column throws from getColumnIndexOrThrow.
        readableDatabase.rawQuery("SELECT * FROM cached_orders ORDER BY id DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                results.add(
                    CourierOrder(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        trackingCode = cursor.getString(cursor.getColumnIndexOrThrow("tracking_code")),
                        orderNo = cursor.getString(cursor.getColumnIndexOrThrow("order_no")),
                        customerName = cursor.getString(cursor.getColumnIndexOrThrow("customer_name")),
                        phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                        city = cursor.getString(cursor.getColumnIndexOrThrow("city")),
                        address = cursor.getString(cursor.getColumnIndexOrThrow("address")),
                        itemsSummary = cursor.getString(cursor.getColumnIndexOrThrow("items_summary")),
                        courierName = cursor.getString(cursor.getColumnIndexOrThrow("courier_name")),
                        currentLocation = cursor.getString(cursor.getColumnIndexOrThrow("current_location")),
                        total = cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                        shippingFee = cursor.getDouble(cursor.getColumnIndexOrThrow("shipping_fee")),
                        status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                        stageKey = cursor.getString(cursor.getColumnIndexOrThrow("stage_key")),
                        stageTitle = cursor.getString(cursor.getColumnIndexOrThrow("stage_title")),
                        notes = cursor.getString(cursor.getColumnIndexOrThrow("notes")),
                        orderDate = cursor.getString(cursor.getColumnIndexOrThrow("order_date")),
                        deliveredDate = cursor.getString(cursor.getColumnIndexOrThrow("delivered_date")),
                        deliveredByCourier = cursor.getString(cursor.getColumnIndexOrThrow("delivered_by_courier")),
                        courierCommission = cursor.getDouble(cursor.getColumnIndexOrThrow("courier_commission")),
                        expectedCommission = cursor.getDouble(cursor.getColumnIndexOrThrow("expected_commission")),
                    )
                )
            }
        }
        return results
    }

    /**
     * Normalizes the scanned text the same way enqueueOfflineAction does, then compares it
     * case-insensitively against both tracking code and order number. It returns the first match
     * in id-descending order, or null. Each call reloads the full cache from the database.
     */
    fun findCachedOrderByCode(rawCode: String): CourierOrder? {
        val code = CourierApiClient.normalizeCode(rawCode)
        return loadCachedOrders().firstOrNull { order ->
            order.trackingCode.equals(code, true) || order.orderNo.equals(code, true)
        }
    }

    fun enqueueOfflineAction(
        trackingCode: String,
        actionType: String,
        scanMethod: String,
        notes: String,
        locationText: String,
        order: CourierOrder?,
        commissionEarned: Double,
    ) {
        // The timestamp uses the device's default time zone, and Locale.US keeps the digits ASCII
        // whatever the device language. A new formatter is built on each call because
        // SimpleDateFormat is not thread-safe.
        val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val values = ContentValues().apply {
            put("tracking_code", CourierApiClient.normalizeCode(trackingCode))
            put("action_type", actionType)
            put("scan_method", scanMethod)
            put("notes", notes)
            put("location_text", locationText)
            // With no order, customer and city become empty and the money fields zero. cod_amount
            // copies the order total.
            put("customer_name", order?.customerName.orEmpty())
            put("city", order?.city.orEmpty())
            put("cod_amount", order?.total ?: 0.0)
            put("shipping_fee", order?.shippingFee ?: 0.0)
            put("commission_earned", commissionEarned)
            put("created_at", createdAt)
        }
        // Each call adds a new row, so repeated actions for the same code are all queued and none
        // replaces an earlier one.
        writableDatabase.insert("pending_actions", null, values)
    }

    fun loadPendingActions(): List<CourierDeliveryLog> {
        val logs = mutableListOf<CourierDeliveryLog>()
        // The newest queued action comes first, since local_id only grows. Values the queue
        // doesn't store are passed as an empty string and two false flags in the positional
        // CourierDeliveryLog arguments.
        readableDatabase.rawQuery("SELECT * FROM pending_actions ORDER BY local_id DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                logs.add(
                    CourierDeliveryLog(
                        cursor.getLong(cursor.getColumnIndexOrThrow("local_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("tracking_code")),
                        "",
                        cursor.getString(cursor.getColumnIndexOrThrow("customer_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("city")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("cod_amount")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("shipping_fee")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("commission_earned")),
                        cursor.getString(cursor.getColumnIndexOrThrow("action_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("scan_method")),
                        cursor.getString(cursor.getColumnIndexOrThrow("location_text")),
                        cursor.getString(cursor.getColumnIndexOrThrow("notes")),
                        false,
                        cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
                        false,
                    )
                )
            }
        }
        return logs
    }

    /**
     * Deletes by the local_id that loadPendingActions returned; an unknown id deletes nothing.
     */
    fun deletePendingAction(localId: Long) {
        writableDatabase.delete("pending_actions", "local_id = ?", arrayOf(localId.toString()))
    }

    /**
     * COUNT(*) always yields one row, so the trailing 0 is reached only if the cursor can't move
     * to it.
     */
    fun pendingCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM pending_actions", null).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }
}
