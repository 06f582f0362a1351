/*
 * Maps an index to the content type of the order at that position in the bound list; the result
 * may be null.
 */
package com.fenlalor.courier.ui

import com.fenlalor.courier.data.CourierOrder

class ItemContentTypeAt(
                private val contentType: (Any) -> Any?,
                private val items: List<CourierOrder>
        ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
