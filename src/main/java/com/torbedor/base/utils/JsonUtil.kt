/*
 * Holds one shared Gson and Kotlin extensions to parse, serialize and check JSON. Parsing builds a
 * TypeToken from the reified type, so generic targets keep their type arguments. Failures are
 * printed and rethrown only when Env.isDebug() is true. isJson and flatJson both parse into a
 * JsonElement tree: isJson to test the text, flatJson to print it again.
 */
package com.torbedor.base.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JsonUtil {
    val gson: Gson by lazy {
        GsonBuilder()
            .addSerializationExclusionStrategy(object : ExclusionStrategy {
                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return clazz?.getAnnotation(Expose::class.java)?.let { !it.serialize } ?: false
                }

                override fun shouldSkipField(fieldAttr: FieldAttributes?): Boolean {
                    return fieldAttr?.getAnnotation(Expose::class.java)?.let { !it.serialize } ?: false
                }
            }).addDeserializationExclusionStrategy(object : ExclusionStrategy {
                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return clazz?.getAnnotation(Expose::class.java)?.let { !it.deserialize } ?: false
                }

                override fun shouldSkipField(fieldAttr: FieldAttributes?): Boolean {
                    return fieldAttr?.getAnnotation(Expose::class.java)?.let { !it.deserialize } ?: false
                }
            }).create()
    }

    inline fun <reified T> String.toObjFromJsonString(type: Type?): T {
        val typeInner = type ?: generateTypeToken<T>()
        var result: T? = null
        try {
            result = gson.fromJson(this, typeInner)
        } catch (e: Throwable) {
            e.printStackTrace()
            if (Env.isDebug()) {
                throw e
            }
        }
        // Outside debug builds, a parse failure leaves result null, and that null reaches this
        // cast.
        return result as T
    }

    inline fun <reified T> String.toObjFromJsonString(): T {
        val type = generateTypeToken<T>()
        var result: T? = null
        try {
            result = gson.fromJson(this, type)
        } catch (e: Throwable) {
            e.printStackTrace()
            if (Env.isDebug()) {
                throw e
            }
        }
        return result as T
    }

    //是否是个json
    fun String.isJson(): Boolean {
        var _isJson = true
        try {
            gson.fromJson(this, JsonElement::class.java)
        } catch (e: Exception) {
            _isJson = false
        }
        return _isJson
    }

    fun Any.toJson(): String {
        return gson.toJson(this)
    }

    inline fun <reified T> generateTypeToken(): Type {
        return object : TypeToken<T>() {}.type
    }

    fun String.flatJson(): String {
        var result = this
        try {
            // Printing the tree again drops the whitespace, so { "a" : 1 } becomes {"a":1}. Text
            // that Gson cannot parse is returned as given.
            result = gson.fromJson(this, JsonElement::class.java).toString()
        } catch (e: Exception) {
        }
        return result
    }
}
