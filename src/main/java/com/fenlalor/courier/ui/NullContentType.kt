/*
 * Callable for list item lookups whose argument, of any type or null, is ignored.
 */
package com.fenlalor.courier.ui

// Default per-item content type for list items: always yields null.
class NullContentType : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        return null
    }
}
