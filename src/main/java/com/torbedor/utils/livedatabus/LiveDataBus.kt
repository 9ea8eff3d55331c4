package com.torbedor.utils.livedatabus

import androidx.lifecycle.MutableLiveData

/**
 * One [MutableLiveData] per key, shared by every `with`/`withSticky` call for that key. A new
 * observer receives the last value set, for `with` as well as `withSticky`.
 */
object LiveDataBus {
    private val bus = HashMap<String, MutableLiveData<Any?>>()

    @JvmStatic
    fun get(): LiveDataBus = this

    fun with(key: String): MutableLiveData<Any?> =
        synchronized(bus) { bus.getOrPut(key) { MutableLiveData() } }

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String, type: Class<T>): MutableLiveData<T> = with(key) as MutableLiveData<T>

    fun <T> withSticky(key: String, type: Class<T>): MutableLiveData<T> = with(key, type)
}
