/*
 * Small helpers: a lazy with no locking, rounding a numeric string to a money amount, and copying
 * a Bundle into a map.
 */
package com.torbedor.base.utils

import android.os.Bundle
import java.math.RoundingMode
import kotlin.LazyThreadSafetyMode

fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

fun String.toRmb(): String {
    // For example, "10.505" becomes "10.51", and "100" stays "100" rather than "100.00".
    return this.toBigDecimal().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}

// 将 Bundle 转换成 Map<String, Any?>
val Bundle.map: MutableMap<String, Any?>
    get() = mutableMapOf<String, Any?>().apply {
        this@map.keySet().forEach { key ->
            put(key, this@map.get(key))
        }
    }
