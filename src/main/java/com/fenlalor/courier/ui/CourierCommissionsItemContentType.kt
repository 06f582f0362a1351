/*
 * Adapts a per-item content-type function into a lookup by list index over items.
 */
package com.fenlalor.courier.ui

internal fun courierCommissionsItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any>,
): (Int) -> Any? {
    return { i ->
        contentType(items[i])
    }
}
