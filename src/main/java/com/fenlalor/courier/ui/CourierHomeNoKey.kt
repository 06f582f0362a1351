package com.fenlalor.courier.ui

/** Rows declare no content type. */
internal fun courierHomeNoKey(): (Any?) -> Any? = { null }
