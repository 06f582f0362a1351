package com.fenlalor.courier.ui

/** Rows declare no content type. */
internal fun courierHomeNoContentType(): (Any?) -> Any? = { null }
