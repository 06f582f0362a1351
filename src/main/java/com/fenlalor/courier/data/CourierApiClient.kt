/*
 * Wraps a courier-facing JSON API over HTTP and gives the app plain response objects to work with.
 * The companion holds pure helpers that clean up base URLs, scanned codes, phone numbers and
 * commission values, and build the display text and links shown to the courier. Each network
 * method builds its URL through endpoint, which normalizes the base URL, then sends the request
 * through executeJson. Every public network method catches exceptions and returns a response with
 * ok=false and an Arabic error message instead of throwing. All calls use OkHttp's synchronous
 * execute, so they block the calling thread.
 */
package com.fenlalor.courier.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A caller may pass its own OkHttpClient; the default waits 20 seconds to connect and 25 seconds
 * to read or write, and follows redirects.
 */
class CourierApiClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
) {
    companion object {
        /**
         * Used when the configured base URL is blank or its host is rejected by normalizeBaseUrl.
         */
        const val DEFAULT_BASE_URL = "https://parcel-desk.example"
        const val COURIER_API_PATH = "/api/courier_api.php"
        const val SHIPPING_TRACK_API_PATH = "/api/shipping_track.php"

        fun normalizeBaseUrl(raw: String): String {
            var b = raw.trim()
            val cut = b.indexOfAny(charArrayOf())
            if (cut >= 0) b = b.substring(0, cut)
            b = b.trim().trimEnd(*charArrayOf())
            if (b.isBlank()) return DEFAULT_BASE_URL
            b = if (b.startsWith("http://", true) || b.startsWith("https://", true)) b else "https://$b"
            // A malformed address makes URI throw; runCatching turns that into a null uri instead
            // of failing the whole call.
            val uri = runCatching { URI(b) }.getOrNull()
            val host = uri?.host?.lowercase(Locale.US).orEmpty()
            // Any host other than the expected one falls back to the default server
            if (host != "" && host != "localhost") return DEFAULT_BASE_URL
            // Keeps the scheme of the parsed URI, lowercased; any other scheme becomes http.
            val scheme = uri?.scheme?.lowercase(Locale.US)?.takeIf { it == "http" || it == "https" } ?: "http"
            // URI reports -1 when no port is given, so a port is appended only when one was typed
            // explicitly.
            return "$scheme://$host" + if ((uri?.port ?: -1) > 0) ":${uri?.port}" else ""
        }

        /**
         * Cleans a scanned or typed tracking code so server lookups compare like with like. For
         * example, "AB ١٢٣" becomes "AB123", because U+0661 minus 0x0660 is 1 and becomes '1'. The
         * result holds no spaces, tabs or line breaks, so running it twice gives the same output.
         */
        fun normalizeCode(raw: String): String {
            val out = StringBuilder()
            for (ch in raw.trim()) {
                val c = ch.code
                // Arabic-Indic and Eastern Arabic-Indic digits become ASCII digits; whitespace is dropped
                when {
                    c in 0x0660..0x0669 -> out.append(('0' + (c - 0x0660)))
                    c in 0x06F0..0x06F9 -> out.append(('0' + (c - 0x06F0)))
                    ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' -> Unit
                    else -> out.append(ch)
                }
            }
            // Other Unicode whitespace, such as no-break spaces, is not in the dropped set and
            // passes through the loop; the final trim removes it only at the ends.
            return out.toString().trim()
        }

        /**
         * Computes the courier's commission for one order and rounds it to two decimals. Any type
         * containing "ship" takes a percentage of the shipping fee. Otherwise, any type containing
         * "percent" takes a percentage of the COD amount, and every other type treats rate as a
         * fixed amount. Negative inputs are clamped to zero first. Examples: "percent" with rate
         * 10 and COD 250 gives 25.0; "shipping_percent" with rate 10 and fee 35 gives 3.5; "fixed"
         * with rate 25 gives 25.0.
         */
        fun calcCommission(type: String, rate: Double, codAmount: Double, shippingFee: Double): Double {
            val t = type.trim().lowercase(Locale.US)
            val r = rate.coerceAtLeast(0.0)
            val cod = codAmount.coerceAtLeast(0.0)
            val ship = shippingFee.coerceAtLeast(0.0)
            val out = when {
                t == "percent_shipping" || t == "shipping_percent" -> ship * r / 100.0
                // This check comes before the "percent" branch, so a type like
                // "percent_shipping_x" is charged on shipping, not COD.
                t.contains("ship") -> ship * r / 100.0
                t == "percent" || t == "percent_cod" || t == "cod_percent" || t.contains("percent") -> cod * r / 100.0
                else -> r
            }
            // Rounds half-up to cents, so 33.333 becomes 33.33 and 2.675 is subject to binary
            // floating-point representation.
            return kotlin.math.round(out * 100.0) / 100.0
        }

        /**
         * Builds the Arabic label for a commission rule, using the same branch order as
         * calcCommission so the label matches the amount. serverLabel is shown only for a
         * fixed-type rule whose rate is zero or negative.
         */
        fun formatCommissionRule(type: String, rate: Double, serverLabel: String = ""): String {
            val t = type.trim().lowercase(Locale.US)
            // Whole rates print without decimals (10.0 as "10"); others are fixed to two places
            // and then trimmed, so 12.50 prints as "12.5" and 7.25 stays "7.25".
            val n = if (rate % 1.0 == 0.0) rate.toLong().toString() else String.format(Locale.US, "%.2f", rate).trimEnd('0').trimEnd('.')
            return when {
                t == "percent_shipping" || t == "shipping_percent" -> "$n% من مصاريف الشحن"
                t.contains("ship") -> "$n% من مصاريف الشحن"
                t == "percent" || t == "percent_cod" || t == "cod_percent" || t.contains("percent") -> "$n% من إجمالي التحصيل"
                rate > 0 -> "مبلغ ثابت • $n ج.م لكل أوردر"
                serverLabel.isNotBlank() -> serverLabel
                else -> "مبلغ ثابت لكل أوردر"
            }
        }

        /**
         * Turns an Egyptian phone number into the digits-only international form that wa.me links
         * take. "010 1234 5678" becomes "201012345678" by the 11-digit rule, "1012345678" gets
         * "20" prepended by the 10-digit rule, and "0020…" loses its leading 00. Any other shape
         * is returned as the bare digits, unchanged.
         */
        fun normalizeEgyptWaPhone(phone: String): String {
            // normalizeCode runs first so that Arabic-Indic digits count as digits; the filter
            // then drops '+', dashes and parentheses.
            var p = normalizeCode(phone).filter { it.isDigit() }
            if (p.isBlank()) return ""
            if (p.startsWith("00")) p = p.substring(2)
            if (p.length == 11 && p.startsWith("01")) p = "2$p"
            if (p.length == 10 && p.startsWith("1")) p = "20$p"
            return p
        }

        /**
         * Returns an empty string when the phone has no digits, so callers must check for that
         * before opening the link.
         */
        fun buildWhatsAppOnTheWayUrl(phone: String, trackingCode: String, customerName: String = ""): String {
            val digits = normalizeEgyptWaPhone(phone)
            if (digits.isBlank()) return ""
            val intro = if (customerName.isNotBlank()) "السلام عليكم أستاذ $customerName" else "السلام عليكم، "
            val codePart = if (trackingCode.isNotBlank()) " ومعي شحنتك بكود التتبع: $trackingCode" else ""
            // URLEncoder applies form encoding, so spaces become '+'; the Arabic text is sent as
            // UTF-8 percent-escapes.
            val text = java.net.URLEncoder.encode("${intro}أنا مندوب التوصيل في الطريق إليك$codePart", "UTF-8")
            return "https://wa.me/$digits?text=$text"
        }

        /**
         * Joins address then city for a maps search, skipping blank parts and collapsing them when
         * both are identical. For example, address "Cairo" with city "Cairo" yields just "Cairo".
         */
        fun buildMapsDestinationQuery(city: String, address: String): String {
            return listOf(address.trim(), city.trim())
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")
        }

        /**
         * Builds the public tracking lookup URL, which needs no token. Normalizing the code again
         * is harmless because normalizeCode gives the same result when applied twice.
         */
        fun buildShippingTrackApiUrl(baseUrl: String, rawCode: String): String {
            val base = normalizeBaseUrl(baseUrl)
            val code = normalizeCode(rawCode)
            return base + SHIPPING_TRACK_API_PATH + "?action=lookup&code=" + java.net.URLEncoder.encode(code, "UTF-8")
        }
    }

    /**
     * Every courier API URL puts action first, then the extra query pairs in map order, all
     * URL-encoded. Pairs with an empty value are left out entirely, so optional filters can be
     * passed unconditionally.
     */
    private fun endpoint(baseUrl: String, action: String, query: Map<String, String> = emptyMap()): String {
        val base = normalizeBaseUrl(baseUrl)
        val sb = StringBuilder("$base$COURIER_API_PATH?action=")
        sb.append(java.net.URLEncoder.encode(action, "UTF-8"))
        query.forEach { (k, v) -> if (v.isNotEmpty()) sb.append("&").append(java.net.URLEncoder.encode(k, "UTF-8")).append("=").append(java.net.URLEncoder.encode(v, "UTF-8")) }
        return sb.toString()
    }

    /**
     * Reads the whole body and parses it from the first '{', so text printed before the JSON does
     * not break parsing. The HTTP status is never checked: an error status whose body is valid
     * JSON is parsed like a success. A body with no brace, or JSON that will not parse, becomes an
     * ok=false object carrying the HTTP code. Network exceptions are not caught here and propagate
     * to the public method.
     */
    private fun executeJson(req: Request): JSONObject {
        // use closes the response and releases its connection even when returning early.
        http.newCall(req).execute().use { res ->
            val raw = res.body?.string().orEmpty().trim()
            val brace = raw.indexOf('{')
            if (brace < 0) return JSONObject().put("ok", false)
                .put("error", "تعذر قراءة رد السيرفر (HTTP ${res.code}) — تأكد من الاتصال بـ parcel-desk.example")
            val payload = raw.substring(brace)
            return runCatching { JSONObject(payload) }.getOrElse {
                JSONObject().put("ok", false).put("error", "استجابة غير صالحة من السيرفر (HTTP ${res.code})")
            }
        }
    }

    fun ping(baseUrl: String = DEFAULT_BASE_URL): CourierPingResponse {
        return try {
            val req = Request.Builder().url(endpoint(baseUrl, "ping")).get().header("Accept", "application/json").build()
            val j = executeJson(req)
            // A reply without "ok" counts as failure, because optBoolean falls back to false.
            CourierPingResponse(j.optBoolean("ok", false), j.optString("time", ""), j.optString("error", ""))
        } catch (e: Exception) {
            CourierPingResponse(false, error = e.message ?: "تعذر الاتصال بالسيرفر")
        }
    }

    /**
     * A blank code after normalization fails at once, without a network call. On success, the
     * stage's Arabic title is preferred and the plain status is the fallback, both when the stage
     * object is missing and when its title is.
     */
    fun lookupPublicTracking(baseUrl: String, rawCode: String): CourierPublicTrackResponse {
        val code = normalizeCode(rawCode)
        if (code.isBlank()) return CourierPublicTrackResponse(false, error = "أدخل كود التتبع أولاً")
        return try {
            val req = Request.Builder()
                .url(buildShippingTrackApiUrl(baseUrl, code))
                .get()
                .header("Accept", "application/json")
                .build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) {
                return CourierPublicTrackResponse(false, error = j.optString("error", "الشحنة غير موجودة"))
            }
            // A missing shipment object becomes an empty one, so every field falls back to its
            // default, and the tracking code falls back to the code that was sent.
            val ship = j.optJSONObject("shipment") ?: JSONObject()
            val stage = ship.optJSONObject("stage")
            CourierPublicTrackResponse(
                true,
                ship.optString("tracking_code", code),
                ship.optString("status", ""),
                ship.optString("current_location", ""),
                stage?.optString("title_ar", ship.optString("status", "")) ?: ship.optString("status", ""),
            )
        } catch (e: Exception) {
            CourierPublicTrackResponse(false, error = "تعذر الاتصال بـ parcel-desk.example: ${e.message.orEmpty()}")
        }
    }

    /**
     * The normalized base URL is stored in the returned session so later calls reuse the same
     * server. The action is sent both in the query string, through endpoint, and in the form body.
     * When the reply lacks courier fields, the defaults are tenant 1, role courier, and a fixed
     * commission of 25 with a matching label. The username and PIN are trimmed before posting.
     */
    fun login(baseUrl: String, username: String, pin: String): CourierLoginResponse {
        return try {
            val base = normalizeBaseUrl(baseUrl)
            val body = FormBody.Builder()
                .add("action", "courier_login")
                .add("username", username.trim())
                .add("pin", pin.trim())
                .build()
            val req = Request.Builder().url(endpoint(base, "courier_login")).post(body).header("Accept", "application/json").build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) {
                return CourierLoginResponse(false, null, j.optString("error", "فشل تسجيل الدخول"))
            }
            val c = j.optJSONObject("courier") ?: JSONObject()
            CourierLoginResponse(true, CourierSession(
                token = j.optString("token"),
                baseUrl = base,
                courierId = c.optInt("id", 0),
                tenantId = c.optInt("tenant_id", 1),
                name = c.optString("name", username),
                phone = c.optString("phone", ""),
                username = c.optString("username", username),
                role = c.optString("role", "courier"),
                commissionType = c.optString("commission_type", "fixed"),
                commissionRate = c.optDouble("commission_rate", 25.0),
                commissionLabel = c.optString("commission_label", "25 ج.م ثابت لكل أوردر"),
            ))
        } catch (e: Exception) {
            CourierLoginResponse(false, null, "تعذر الاتصال بالسيرفر: ${e.message ?: "تحقق من الإنترنت"}")
        }
    }

    /**
     * Requires a non-blank code, then sends the session token as a Bearer header. An ok reply
     * without an "order" object is reported as incomplete data rather than passed to parseOrder.
     */
    fun scanLookup(baseUrl: String, token: String, rawCode: String): CourierScanLookupResponse {
        val code = normalizeCode(rawCode)
        if (code.isBlank()) return CourierScanLookupResponse(false, null, "أدخل كود الباركود أولاً")
        return try {
            val req = Request.Builder().url(endpoint(baseUrl, "scan_lookup", mapOf("code" to code))).get()
                .header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) return CourierScanLookupResponse(false, null, j.optString("error", "الشحنة غير موجودة"))
            val o = j.optJSONObject("order") ?: return CourierScanLookupResponse(false, null, "بيانات الشحنة غير مكتملة")
            CourierScanLookupResponse(true, parseOrder(o))
        } catch (e: Exception) {
            CourierScanLookupResponse(false, null, "تعذر الاتصال بالسيرفر: ${e.message.orEmpty()}")
        }
    }

    /**
     * Posts the normalized code along with how it was captured and the outcome. The code is not
     * checked for blank here, so the server's reply decides that case.
     */
    fun confirmDelivery(
        baseUrl: String,
        token: String,
        rawCode: String,
        actionType: String = "delivered",
        scanMethod: String = "barcode",
        notes: String = "",
        locationText: String = "",
    ): CourierConfirmResponse {
        val code = normalizeCode(rawCode)
        return try {
            val body = FormBody.Builder()
                .add("action", "confirm_delivery")
                .add("code", code)
                .add("action_type", actionType)
                .add("scan_method", scanMethod)
                .add("notes", notes.trim())
                .add("location_text", locationText.trim())
                .build()
            val req = Request.Builder().url(endpoint(baseUrl, "confirm_delivery")).post(body)
                .header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) {
                return CourierConfirmResponse(ok = false, error = j.optString("error", "تعذر تأكيد التوصيل"))
            }
            // Missing result or today_stats objects become empty ones, so their fields fall back
            // to zeros and to the values that were sent.
            val r = j.optJSONObject("result") ?: JSONObject()
            val s = j.optJSONObject("today_stats") ?: JSONObject()
            CourierConfirmResponse(
                ok = true,
                alreadyDelivered = r.optBoolean("already_delivered", false),
                actionType = r.optString("action_type", actionType),
                trackingCode = r.optString("tracking_code", code),
                customerName = r.optString("customer_name", ""),
                phone = r.optString("phone", ""),
                status = r.optString("status", ""),
                currentLocation = r.optString("current_location", ""),
                codAmount = r.optDouble("cod_amount", 0.0),
                commissionEarned = r.optDouble("commission_earned", 0.0),
                waLink = r.optString("wa_link", ""),
                trackingUrl = r.optString("tracking_url", ""),
                eventTime = r.optString("event_time", ""),
                todayCount = s.optInt("today_count", 0),
                todayCod = s.optDouble("today_cod", 0.0),
                todayCommission = s.optDouble("today_commission", 0.0),
                pendingCommission = s.optDouble("pending_commission", 0.0),
            )
        } catch (e: Exception) {
            CourierConfirmResponse(ok = false, error = "تعذر الاتصال بالسيرفر: ${e.message.orEmpty()}")
        }
    }

    /**
     * Returns the per-status counts and the order list in one response. Array entries that are not
     * JSON objects are dropped by filterNotNull instead of failing the whole list.
     */
    fun fetchOrders(baseUrl: String, token: String, filter: String = "all", query: String = ""): CourierOrdersResponse {
        return try {
            // A blank query trims to empty, and endpoint then omits that pair.
            val req = Request.Builder().url(endpoint(baseUrl, "courier_orders", mapOf("filter" to filter, "" to query.trim()))).get()
                .header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) return CourierOrdersResponse(false, error = j.optString("error", "تعذر جلب الشحنات"))
            val c = j.optJSONObject("counts") ?: JSONObject()
            val arr: JSONArray = j.optJSONArray("orders") ?: JSONArray()
            CourierOrdersResponse(true, c.optInt("pending", 0), c.optInt("out", 0), c.optInt("delivered", 0), c.optInt("returned", 0), List(arr.length()) { i -> arr.optJSONObject(i)?.let(::parseOrder) }.filterNotNull())
        } catch (e: Exception) {
            CourierOrdersResponse(false, error = "تعذر الاتصال بالسيرفر: ${e.message.orEmpty()}")
        }
    }

    /**
     * The period falls back to the requested value when the server omits it. Log entries that are
     * not objects are skipped.
     */
    fun fetchStats(baseUrl: String, token: String, period: String = "all"): CourierStatsResponse {
        return try {
            val req = Request.Builder().url(endpoint(baseUrl, "courier_stats", mapOf("period" to period))).get()
                .header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            val j = executeJson(req)
            if (!j.optBoolean("ok", false)) return CourierStatsResponse(false, error = j.optString("error", "تعذر تحميل كشف العمولات"))
            val s = j.optJSONObject("stats") ?: JSONObject()
            val logs = s.optJSONArray("logs") ?: JSONArray()
            val stats = CourierStats(
                todayCount = s.optInt("today_count", 0),
                todayCod = s.optDouble("today_cod", 0.0),
                todayCommission = s.optDouble("today_commission", 0.0),
                period = s.optString("period", period),
                periodCount = s.optInt("period_count", 0),
                periodCod = s.optDouble("period_cod", 0.0),
                periodCommission = s.optDouble("period_commission", 0.0),
                totalCount = s.optInt("total_count", 0),
                totalCod = s.optDouble("total_cod", 0.0),
                totalShipping = s.optDouble("total_shipping", 0.0),
                totalCommission = s.optDouble("total_commission", 0.0),
                pendingCommission = s.optDouble("pending_commission", 0.0),
                settledCommission = s.optDouble("settled_commission", 0.0),
                commissionType = s.optString("commission_type", "fixed"),
                commissionRate = s.optDouble("commission_rate", 0.0),
                commissionLabel = s.optString("commission_label", ""),
                logs = List(logs.length()) { i ->
                    logs.optJSONObject(i)?.let {
                        // The arguments are positional and must stay in CourierDeliveryLog's
                        // constructor order; is_settled becomes true only when it equals 1.
                        CourierDeliveryLog(it.optLong("id", 0), it.optString("tracking_code", ""), it.optString("order_no", ""), it.optString("customer_name", ""), it.optString("city", ""), it.optDouble("cod_amount", 0.0), it.optDouble("shipping_fee", 0.0), it.optDouble("commission_earned", 0.0), it.optString("action_type", "delivered"), it.optString("scan_method", "barcode"), it.optString("location_text", ""), it.optString("notes", ""), it.optInt("is_settled", 0) == 1, it.optString("created_at", ""), true)
                    }
                }.filterNotNull(),
            )
            CourierStatsResponse(true, stats)
        } catch (e: Exception) {
            CourierStatsResponse(false, error = "تعذر الاتصال بالسيرفر: ${e.message.orEmpty()}")
        }
    }

    /**
     * Maps one order object into CourierOrder by position, so the argument order must match the
     * constructor. The tracking code falls back to order_no. stage_key and stage_title prefer
     * top-level fields, then the nested stage's key or Arabic title, and finally "order_placed" or
     * the status.
     */
    private fun parseOrder(j: JSONObject): CourierOrder {
        val s = j.optJSONObject("stage")
        return CourierOrder(
            j.optInt("id", 0), j.optString("tracking_code", j.optString("order_no", "")), j.optString("order_no", ""),
            j.optString("customer_name", "عميل المتجر"), j.optString("phone", ""), j.optString("city", ""),
            j.optString("address", ""), j.optString("items_summary", ""), j.optString("courier_name", ""),
            j.optString("current_location", ""), j.optDouble("total", 0.0), j.optDouble("shipping_fee", 0.0),
            j.optString("status", ""), j.optString("stage_key", s?.optString("key", "order_placed") ?: "order_placed"),
            j.optString("stage_title", s?.optString("title_ar", j.optString("status", "")) ?: j.optString("status", "")),
            j.optString("notes", ""), j.optString("order_date", ""), j.optString("delivered_date", ""),
            j.optString("delivered_by_courier", ""), j.optDouble("courier_commission", 0.0),
            j.optDouble("expected_commission", 0.0), j.optString("tracking_url", ""),
        )
    }
}
