/*
 * These end-to-end Robolectric tests drive MainActivity's Compose screens by visible text, while
 * StubServer runs a fresh server for each test. State is prepared either through the UI or
 * directly: loggedIn logs in with CourierApiClient, saves the session in CourierLocalStore and
 * only then launches, so the app opens past the login form. Calling server.after() part way
 * through makes the server unreachable and exercises the offline paths. Finders poll for up to ten
 * seconds because network results arrive asynchronously. The 2000dp-high screen gives lists room
 * to compose every row, and exact counts of button labels depend on that.
 */
package com.fenlalor.courier.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenlalor.courier.CourierScannerActivity
import com.fenlalor.courier.MainActivity
import com.fenlalor.courier.StubServer
import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierLocalStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's jobs through MainActivity, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h2000dp")
class CourierAppRootTest {
    @get:Rule val server = StubServer()
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = CourierLocalStore(app)
    private val api = CourierApiClient()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        // Closing first keeps a single MainActivity alive, so a relaunch shows only what the app
        // reloads from the store.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The session is saved before launch, so the new activity already finds it at start-up.
     */
    private fun loggedIn(username: String = "MND-101", pin: String = "1234") =
        api.login(server.baseUrl, username, pin).session!!.also { store.saveSession(it); launch() }

    private fun loggedInWithCachedOrdersThenOffline() {
        val session = loggedIn()
        store.cacheOrders(api.fetchOrders(session.baseUrl, session.token).orders)
        // Orders are cached while the server is still up. Stopping it afterwards leaves the app
        // nothing but that cache.
        server.after()
    }

    @After fun close() { scenario?.close() }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // This waits until at least one node has the text, matched exactly unless substring is
        // set, and returns the first such node. waitUntil throws on timeout, which fails the test.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring).onFirst()
    }

    /**
     * count reads the tree once without waiting. Callers wait for the screen first, or poll it
     * inside waitUntil as the week check does.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun click(text: String) = waitFor(text).performClick()
    /**
     * Text fields are picked by their position among nodes with a set-text action, so indices
     * follow the layout. On the login form 0 is the server address, 1 the username and 2 the PIN;
     * on the home screen 0 is the code field and 1 the note.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    /**
     * This consumes the next intent the app started and returns its data Uri. The !! fails the
     * test when no intent was started or it carries no data.
     */
    private fun startedUri(): Uri = shadowOf(app).nextStartedActivity.data!!

    private fun lookUp(code: String) {
        field(0).performTextInput(code)
        click("بحث عن الشحنة")
    }

    /**
     * This opens the confirmation step, picks delivered or returned by its label, types a note
     * into the second field only when one is given, and sends.
     */
    private fun confirm(action: String, note: String = "") {
        click("تأكيد التسليم / تحديث الحالة")
        click(action)
        if (note.isNotEmpty()) field(1).performTextInput(note)
        click("إرسال التأكيد")
    }

    @Test fun connectionCheckShowsServerTimeOrError() {
        launch()
        field(0).performTextReplacement(server.baseUrl)
        click("فحص الاتصال")
        // A successful check also saves the typed address, which the test confirms through the
        // store.
        waitFor("متصل بالسيرفر", substring = true)
        assertEquals(server.baseUrl, store.getBaseUrl())
        server.after()
        click("فحص الاتصال")
        // With the server stopped, the shown message contains the connection exception's text, so
        // it is matched by substring.
        waitFor("Failed to connect", substring = true)
    }

    @Test fun loginRefusedThenAcceptedThenSkippedOnRestart() {
        launch()
        field(0).performTextReplacement(server.baseUrl)
        field(1).performTextInput("MND-101")
        field(2).performTextInput("9999")
        click("تسجيل الدخول")
        waitFor("اسم المستخدم أو الرقم السري غير صحيح")
        // A refused login must leave no session stored.
        assertNull(store.loadSession())
        field(2).performTextReplacement("1234")
        click("تسجيل الدخول")
        // Login counts as done only when every CourierTab label is on screen.
        CourierTab.entries.forEach { waitFor(it.label) }
        assertEquals("MND-101", store.loadSession()!!.username)
        // Relaunching with the stored session opens on the greeting, not the login form.
        launch()
        waitFor("مرحباً محمود عبد الرحمن")
    }

    @Test fun typedCodeDeliveredWithNoteThenAlreadyDeliveredThenReturn() {
        val session = loggedIn()
        lookUp("ALD-2611-0002")
        waitFor("أحمد فتحي")
        confirm("تم التسليم", "سلمت للعميل")
        waitFor("تم التسليم بنجاح")
        waitFor("شحنات اليوم")
        // This order's 420 total then appears in today's figures, formatted with two decimals.
        waitFor("420.00 ج.م")
        // The server's own status is read with a separate API client, independent of what the UI
        // shows.
        val order = api.scanLookup(session.baseUrl, session.token, "ALD-2611-0002").order!!
        assertEquals("delivered", order.status)
        // The order number reaches the order that was just delivered, so the second confirmation
        // is answered as already confirmed.
        lookUp("ORD-1002")
        confirm("تم التسليم")
        waitFor("هذه الشحنة مؤكدة من قبل")
        lookUp("ALD-2611-0003")
        confirm("مرتجع")
        waitFor("تم تسجيل المرتجع")
        assertEquals("returned", api.scanLookup(session.baseUrl, session.token, "ALD-2611-0003").order!!.status)
    }

    @Test fun blankOrUnknownCodeShowsErrorAndSendsNothing() {
        loggedIn()
        click("بحث عن الشحنة")
        waitFor("أدخل كود الباركود أولاً")
        lookUp("ALD-0000")
        waitFor("الشحنة غير موجودة", substring = true)
        // Neither the blank code nor the unknown one queues an offline action.
        assertEquals(0, store.pendingCount())
    }

    @Test fun scannerResultIsLookedUp() {
        loggedIn()
        click("مسح الباركود بالكاميرا")
        // The camera button starts CourierScannerActivity for a result. Feeding back RESULT_OK
        // with SCAN_RESULT must make the app look the code up as if it were typed.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CourierScannerActivity::class.java.name, started.component!!.className)
        // The result is delivered inside onActivity, so it reaches the live MainActivity instance.
        scenario!!.onActivity {
            shadowOf(it).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "ALD-2611-0002"))
        }
        waitFor("أحمد فتحي")
    }

    @Test fun offlineLookupUsesCacheAndQueuesTheConfirmation() {
        loggedInWithCachedOrdersThenOffline()
        lookUp("ORD-1002")
        // With the server down, the lookup by order number falls back to the cached order and
        // shows an offline note.
        waitFor("بدون اتصال", substring = true)
        confirm("تم التسليم")
        waitFor("تم الحفظ بدون اتصال، وسيُرسل عند المزامنة")
        // The queued action carries the tracking code rather than the order number that was typed,
        // a commission of 25.0 under MND-101's fixed rule, the order's 420.0 total as cash, and a
        // location text.
        val queued = store.loadPendingActions().single()
        assertEquals("ALD-2611-0002", queued.trackingCode)
        assertEquals(25.0, queued.commissionEarned, 0.0)
        assertEquals(420.0, queued.codAmount, 0.0)
        assertEquals("الجيزة", queued.locationText)
    }

    @Test fun ordersTabListsCountsAndSearches() {
        loggedIn()
        click("الشحنات")
        waitFor("منى إبراهيم")
        waitFor("قيد الانتظار")
        // Each order card has one call button, so counting its label counts the visible cards: six
        // before any search.
        assertEquals(6, count("اتصال"))
        // Search matches customer names and cities. A term that matches nothing leaves no cards,
        // while the cache still holds all six orders.
        field(0).performTextInput("منى")
        assertEquals(1, count("اتصال"))
        field(0).performTextReplacement("الجيزة")
        assertEquals(2, count("اتصال"))
        field(0).performTextReplacement("لا يوجد")
        assertEquals(0, count("اتصال"))
        // Opening the tab while online also wrote the fetched list to the cache.
        assertEquals(6, store.loadCachedOrders().size)
    }

    @Test fun orderCardActionsStartTheirIntents() {
        loggedIn()
        click("الشحنات")
        field(0).performTextInput("أحمد فتحي")
        click("اتصال")
        // Filtering down to a single card makes every action label unique, so each intent's Uri
        // belongs to that card.
        assertEquals("tel:01098765432", startedUri().toString())
        click("واتساب")
        // The WhatsApp number is the dialled number with a leading 2 added, and the message
        // follows as the text parameter.
        assertTrue(startedUri().toString().startsWith("https://wa.me/201098765432?text="))
        click("الخريطة")
        // The map intent uses a geo Uri whose query holds the address then the city, so only the
        // scheme-specific part is compared.
        assertEquals("0,0?q=5 شارع الهرم، العمرانية, الجيزة", startedUri().schemeSpecificPart)
        // The card's confirm button leads to the same send step that a lookup does.
        click("تأكيد")
        waitFor("إرسال التأكيد")
    }

    @Test fun ordersTabOfflineShowsCachedList() {
        loggedInWithCachedOrdersThenOffline()
        click("الشحنات")
        waitFor("بدون اتصال: الشحنات المحفوظة على الجهاز")
        waitFor("منى إبراهيم")
    }

    @Test fun commissionsShowPeriodFiguresQueuedActionsAndStatement() {
        val session = loggedIn()
        // One delivery is confirmed on the server and a second action is queued only locally. The
        // queued one must appear with the waiting-for-sync mark.
        api.confirmDelivery(session.baseUrl, session.token, "ALD-2611-0002")
        store.enqueueOfflineAction("ALD-2611-0003", "delivered", "barcode", "", "", null, 25.0)
        click("عمولاتي")
        waitFor("نظام العمولة: مبلغ ثابت • 25 ج.م لكل أوردر")
        waitFor("بانتظار المزامنة")
        waitFor("عمولة اليوم")
        assertEquals(2, count("420.00 ج.م"))
        click("الأسبوع")
        waitFor("عمولة الأسبوع")
        // The week view loads asynchronously, so the test polls until 50.00 appears exactly twice
        // instead of counting once.
        rule.waitUntil(10_000) { count("50.00 ج.م") == 2 }
        click("إرسال كشف التوصيل والعمولة للإدارة عبر واتساب")
        // The WhatsApp statement names the selected period and its commission, which shows the
        // week choice carries into the message.
        val statement = startedUri().getQueryParameter("text")!!
        assertTrue(statement.contains("الفترة: الأسبوع") && statement.contains("العمولة: 50.00 ج.م"))
    }

    @Test fun profileThemeSwitchIsKeptAcrossLaunches() {
        loggedIn()
        click("حسابي")
        waitFor("الوضع الداكن")
        // onNode fails unless exactly one toggleable node exists, so this is the dark-theme
        // switch. Turning it off must be written to the store and still show as off after a
        // relaunch.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertFalse(store.isDarkTheme())
        launch()
        click("حسابي")
        waitFor("الوضع الداكن")
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test fun syncSendsQueuedActionsAndKeepsRefusedOnes() {
        val session = loggedIn()
        store.enqueueOfflineAction("ALD-2611-0002", "delivered", "barcode", "", "", null, 25.0)
        // ALD-0000 is unknown to the server, so its sync is refused and it stays queued, while the
        // known code is sent and removed.
        store.enqueueOfflineAction("ALD-0000", "delivered", "barcode", "", "", null, 25.0)
        click("حسابي")
        click("مزامنة الآن")
        waitFor("تمت المزامنة، المتبقي: 1")
        assertEquals("ALD-0000", store.loadPendingActions().single().trackingCode)
        assertEquals("delivered", api.scanLookup(session.baseUrl, session.token, "ALD-2611-0002").order!!.status)
        // Deleting the last action by hand empties the queue, so the next sync reports that
        // nothing is pending.
        store.deletePendingAction(store.loadPendingActions().single().id)
        click("مزامنة الآن")
        waitFor("لا توجد إجراءات بانتظار المزامنة")
    }

    @Test fun logoutReturnsToLoginKeepingTheServer() {
        loggedIn()
        click("حسابي")
        click("تسجيل الخروج")
        // After logout the login form shows the kept server address, and no session remains in the
        // store.
        waitFor(server.baseUrl)
        assertNull(store.loadSession())
    }
}
