/*
 * These Robolectric tests cover CourierLocalStore on the application context. They check a session
 * round trip, what clearSession removes and keeps, how cacheOrders replaces the cache and is
 * searched by either code, and the offline action queue's order, count and deletion. Each test
 * writes its own data before reading it back.
 */
package com.fenlalor.courier.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourierLocalStoreTest {
    private val store = CourierLocalStore(ApplicationProvider.getApplicationContext())
    /**
     * The baseUrl carries a trailing slash, so sessionRoundTrip can check that the stored address
     * is normalised.
     */
    private val session = CourierSession("token", "http://localhost:8090/", 2, 1, "كريم", "01123456789", "MND-102", "courier", "percent_shipping", 12.5, "")

    /**
     * Only id, tracking code and order number matter to these tests; every other field is blank or
     * zero.
     */
    private fun order(id: Int, trackingCode: String, orderNo: String) =
        CourierOrder(id, trackingCode, orderNo, "", "", "", "", "", "", "", 0.0, 0.0, "", "", "", "", "", "", "", 0.0, 0.0)

    @Test fun sessionRoundTrip() {
        store.saveSession(session)
        // Loading gives back the same session except for baseUrl, which returns without its
        // trailing slash.
        assertEquals(session.copy(baseUrl = "http://localhost:8090"), store.loadSession())
    }

    @Test fun clearSessionKeepsServerAddressAndTheme() {
        store.saveSession(session)
        store.setDarkTheme(false)
        store.cacheOrders(listOf(order(1, "ALD-1", "ORD-1")))
        // Clearing drops the session and the cached orders but keeps the last server address and
        // the theme choice.
        store.clearSession()
        assertNull(store.loadSession())
        assertEquals(emptyList<CourierOrder>(), store.loadCachedOrders())
        assertEquals("http://localhost:8090", store.getBaseUrl())
        assertFalse(store.isDarkTheme())
    }

    @Test fun cacheOrdersReplacesCacheAndFindMatchesEitherCode() {
        store.cacheOrders(listOf(order(1, "ALD-1", "ORD-1"), order(2, "ALD-2", "ORD-2")))
        store.cacheOrders(listOf(order(3, "ALD-3", "ORD-3"), order(4, "ALD-4", "ORD-4")))
        // The second call replaces the first list entirely, and the cached list comes back as ids
        // 4 then 3, not in the order given.
        assertEquals(listOf(4, 3), store.loadCachedOrders().map { it.id })
        // Lookup ignores case, accepts Arabic-Indic digits and matches either the tracking code or
        // the order number. ALD-1 went with the replaced list, so it gives null.
        assertEquals(3, store.findCachedOrderByCode("ald-٣")?.id)
        assertEquals(4, store.findCachedOrderByCode("ord-4")?.id)
        assertNull(store.findCachedOrderByCode("ALD-1"))
    }

    @Test fun pendingQueueNewestFirstCountsAndDeletes() {
        store.enqueueOfflineAction("ALD-1", "delivered", "barcode", "", "", null, 25.0)
        store.enqueueOfflineAction("ALD-2", "returned", "manual", "", "", null, 0.0)
        val pending = store.loadPendingActions()
        // The queue lists the newest action first, and every new action starts unsynced. Deleting
        // by the first entry's id then removes ALD-2 only.
        assertEquals(listOf("ALD-2" to false, "ALD-1" to false), pending.map { it.trackingCode to it.synced })
        assertEquals(2, store.pendingCount())
        store.deletePendingAction(pending[0].id)
        assertEquals(listOf("ALD-1"), store.loadPendingActions().map { it.trackingCode })
    }
}
