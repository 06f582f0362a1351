/*
 * Suspend function object that returns the local store's pending count when invoked.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierLocalStore

class PendingCountFetcher(private val store: CourierLocalStore) : suspend () -> Int {
    override suspend fun invoke(): Int {
        return store.pendingCount()
    }
}
