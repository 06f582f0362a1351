/*
 * Replays locally queued actions against the server as a suspend function object, deleting each
 * one the server accepts and reporting through a shared flag whether any succeeded.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.data.CourierSession
import java.util.concurrent.atomic.AtomicBoolean

class PendingActionsSyncer(
                private val store: CourierLocalStore,
                private val api: CourierApiClient,
                private val session: CourierSession,
                private val anySuccess: AtomicBoolean
        ) : suspend () -> Unit {
    override suspend fun invoke() {
        // Actions are sent one at a time in the order the store returns them; one that fails stays
        // stored for a later run.
        val pending = store.loadPendingActions()
        for (action in pending) {
            val confirmResponse =
                    api.confirmDelivery(
                                    baseUrl = session.baseUrl,
                                    token = session.token,
                                    rawCode = action.trackingCode,
                                    actionType = action.actionType,
                                    scanMethod = action.scanMethod,
                                    notes = action.notes,
                                    locationText = action.locationText,
                            )
                            .also { if (it.ok) store.deletePendingAction(action.id) }
            // The flag is only ever set to true here and never reset, so a caller that needs a
            // fresh answer clears it before invoking; an empty queue leaves it unchanged.
            if (confirmResponse.ok) anySuccess.set(true)
        }
    }
}
