/*
 * Turns a per-order key function into a per-index one by looking up the order in the bound list.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<CourierOrder>) :
        (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the list throws from the list lookup.
        return key(items[index])
    }
}
