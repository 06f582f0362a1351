/*
 * Adapts a per-item key function into a lookup by list index over items.
 */
package com.fenlalor.courier.ui

internal fun courierHomeItemKey(
    key: (Any) -> Any,
    items: List<Any>,
): (Int) -> Any {
    return { i ->
        key(items[i])
    }
}
