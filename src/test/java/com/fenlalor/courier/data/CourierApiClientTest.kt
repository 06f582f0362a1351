/*
 * These tests check CourierApiClient's network calls against a server process that the StubServer
 * rule starts afresh for each test, plus the client's two pure commission helpers. Expected
 * counts, amounts and codes come from that server's seed data, so changing the seed shifts these
 * asserts. Every call takes server.baseUrl, and the calls that need a courier first log in through
 * token.
 */
package com.fenlalor.courier.data

import com.fenlalor.courier.StubServer
import com.fenlalor.courier.data.CourierApiClient.Companion.calcCommission
import com.fenlalor.courier.data.CourierApiClient.Companion.formatCommissionRule
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class CourierApiClientTest {
    @get:Rule val server = StubServer()
    /**
     * JUnit 4 builds a new test instance per method, so each test gets its own client and a server
     * started fresh.
     */
    private val client = CourierApiClient()

    /**
     * Only MND-101 is tried with PIN 1234; every other username uses 4321. The !! turns a refused
     * login into an exception that fails the test.
     */
    private fun token(username: String) = client.login(server.baseUrl, username, if (username == "MND-101") "1234" else "4321").session!!.token

    @Test fun ping() {
        val ping = client.ping(server.baseUrl)
        assertTrue(ping.ok)
        // Only the yyyy-MM-dd prefix is compared with the local date, so the server's clock time
        // does not matter.
        assertTrue(ping.serverTime.startsWith(LocalDate.now().toString()))
    }

    @Test fun loginByUsernameOrPhoneAndWrongPin() {
        // A trailing slash on the address and a lowercase username are both accepted. The
        // session's baseUrl comes back without the slash, equal to server.baseUrl.
        val byCode = client.login(server.baseUrl + "/", "mnd-101", "1234").session!!
        assertEquals(listOf(1, "fixed", server.baseUrl), listOf(byCode.courierId, byCode.commissionType, byCode.baseUrl))
        assertEquals(2, client.login(server.baseUrl, "01123456789", "4321").session!!.courierId)
        // A wrong PIN gives a response with ok false, no session and the server's message. It does
        // not throw.
        assertEquals(CourierLoginResponse(false, null, "اسم المستخدم أو الرقم السري غير صحيح"), client.login(server.baseUrl, "MND-101", "9999"))
    }

    @Test fun scanLookup() {
        val token = token("MND-101")
        // Lookup ignores letter case and accepts Arabic-Indic digits. An order number resolves to
        // the order whose tracking code it belongs to.
        assertEquals(2, client.scanLookup(server.baseUrl, token, "ald-٢٦١١-0002").order!!.id)
        assertEquals("ALD-2611-0003", client.scanLookup(server.baseUrl, token, "ORD-1003").order!!.trackingCode)
        // An unknown code comes back as an error string ending in the code as sent, with no
        // exception.
        assertEquals("الشحنة غير موجودة: ALD-2611-0007", client.scanLookup(server.baseUrl, token, "ALD-2611-0007").error)
    }

    @Test fun blankCodesAreRefusedBeforeAnyRequest() {
        // The server is stopped first, so any request would fail to connect. Getting the
        // blank-input messages shows that both calls check the code before sending anything.
        server.after()
        assertEquals("أدخل كود الباركود أولاً", client.scanLookup(server.baseUrl, "token", " ").error)
        assertEquals("أدخل كود التتبع أولاً", client.lookupPublicTracking(server.baseUrl, "").error)
    }

    @Test fun confirmDeliveredThenAgain() {
        val token = token("MND-102")
        val first = client.confirmDelivery(server.baseUrl, token, "ALD-2611-0008")
        // 7.5 is 12.5% of a 60 shipping fee, and 780.0 is the order's cash. This is the courier's
        // first confirmation of the day, so the today figures equal this order's figures alone.
        assertEquals(listOf(false, "delivered", 7.5, 1, 780.0, 7.5),
            listOf(first.alreadyDelivered, first.status, first.commissionEarned, first.todayCount, first.todayCod, first.todayCommission))
        // A repeated confirmation is flagged alreadyDelivered instead of failing.
        assertTrue(client.confirmDelivery(server.baseUrl, token, "ALD-2611-0008").alreadyDelivered)
    }

    @Test fun confirmReturn() {
        val returned = client.confirmDelivery(server.baseUrl, token("MND-101"), "ORD-1003", actionType = "returned")
        // A return succeeds but earns 0.0 commission and adds nothing to today's count.
        assertEquals(listOf(true, "returned", "returned", 0.0, 0), listOf(returned.ok, returned.actionType, returned.status, returned.commissionEarned, returned.todayCount))
    }

    @Test fun ordersAndCounts() {
        val orders = client.fetchOrders(server.baseUrl, token("MND-101"))
        // For MND-101 the counts are 1 pending, 2 out, 2 delivered and 1 returned, six in all.
        // That matches ids 1 to 6 in the unfiltered list.
        assertEquals(listOf(1, 2, 2, 1), listOf(orders.pendingCount, orders.outCount, orders.deliveredCount, orders.returnedCount))
        assertEquals((1..6).toList(), orders.orders.map { it.id }.sorted())
    }

    @Test fun statsAfterConfirmation() {
        val token = token("MND-102")
        client.confirmDelivery(server.baseUrl, token, "ALD-2611-0008")
        val stats = client.fetchStats(server.baseUrl, token, "today").stats
        assertEquals(listOf(1, 780.0, 7.5), listOf(stats.todayCount, stats.todayCod, stats.todayCommission))
        // Only the new confirmation falls on today. Its id 6 follows the logs already on the
        // server, and it is read as a Long.
        assertEquals(listOf(6L, "ALD-2611-0008", 7.5), stats.logs.map { listOf(it.id, it.trackingCode, it.commissionEarned) }.single())
    }

    @Test fun publicTrackingFound() {
        val track = client.lookupPublicTracking(server.baseUrl, "ALD-2611-0002")
        assertEquals(listOf(true, "out_for_delivery", "خرجت للتوصيل"), listOf(track.ok, track.status, track.stageTitle))
    }

    @Test fun fixedRule() {
        // Arguments are type, rate, cash and shipping fee. The fixed type returns the rate itself
        // whatever the amounts are.
        assertEquals(25.0, calcCommission("fixed", 25.0, 650.0, 50.0), 0.0)
        assertEquals("مبلغ ثابت • 25 ج.م لكل أوردر", formatCommissionRule("fixed", 25.0))
    }

    @Test fun percentOfShippingRule() {
        // 60.0 shipping × 12.5 / 100 = 7.5; the cash of 780.0 plays no part.
        assertEquals(7.5, calcCommission("percent_shipping", 12.5, 780.0, 60.0), 0.0)
        assertEquals("12.5% من مصاريف الشحن", formatCommissionRule("percent_shipping", 12.5))
    }

    @Test fun percentOfCashRule() {
        // 780.0 cash × 10 / 100 = 78.0. The label check here uses the type name percent_cod.
        assertEquals(78.0, calcCommission("percent", 10.0, 780.0, 60.0), 0.0)
        assertEquals("2.5% من إجمالي التحصيل", formatCommissionRule("percent_cod", 2.5))
    }

    @Test fun labelFallbackWhenRateIsZero() {
        // With a zero rate, a third argument replaces the generated text when it is given. Without
        // it, the fixed label leaves out the amount.
        assertEquals("حسب الاتفاق", formatCommissionRule("fixed", 0.0, "حسب الاتفاق"))
        assertEquals("مبلغ ثابت لكل أوردر", formatCommissionRule("fixed", 0.0))
    }
}
