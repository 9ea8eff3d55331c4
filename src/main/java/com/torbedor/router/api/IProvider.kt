package com.torbedor.router.api

/**
 * Marker for router providers. Nothing is abstract, so an implementation may have an empty body.
 */
interface IProvider {
    /**
     * Generic call entry by method name; providers that don't override it return null.
     */
    fun transact(method: String?, vararg args: Any?): Any? = null
}
