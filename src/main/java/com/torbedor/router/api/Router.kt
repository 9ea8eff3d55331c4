package com.torbedor.router.api

import androidx.fragment.app.Fragment
import com.torbedor.router.annotation.Provider
import com.torbedor.router.annotation.Route
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

/**
 * Hands out the classes listed in Routes.kt by path: a provider is one shared instance per path,
 * a fragment is a new instance per call.
 */
class Router private constructor() {

    /** path -> class, built on first use. */
    private val table: Map<String, Class<*>> by lazy { buildTable() }

    /** path -> the provider instance handed out so far. */
    private val providers = HashMap<String, Any>()

    /**
     * The shared instance registered under path: a Kotlin object's INSTANCE, otherwise one made
     * by the no-arg constructor on the first call. Null when nothing is registered under path.
     */
    fun getProvider(path: String): Any? {
        val c = table[path] ?: return null
        synchronized(providers) {
            return providers.getOrPut(path) { objectInstance(c) ?: c.getDeclaredConstructor().newInstance() }
        }
    }

    /**
     * Typed form for `getProvider<X?>(path)`; a call without a type argument takes the member
     * above. The cast is unchecked: follow it with `as? X` when the instance may be of another
     * type. A member, not an extension, so callers need no import besides Router.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("getProviderAs")
    fun <T> getProvider(path: String): T? = getProvider(path) as T?

    /**
     * A new instance per call, made by the no-arg constructor. Null when nothing is registered
     * under path or the class is not a Fragment.
     */
    fun getFragment(path: String): Fragment? {
        val c = table[path] ?: return null
        if (!Fragment::class.java.isAssignableFrom(c)) return null
        return c.getDeclaredConstructor().newInstance() as Fragment
    }

    companion object {
        private val instance = Router()

        @JvmStatic
        fun getInstance(): Router = instance

        private fun buildTable(): Map<String, Class<*>> {
            val table = HashMap(unannotatedRoutes)
            for (c in routedClasses) {
                val path = c.getAnnotation(Route::class.java)?.path
                    ?: c.getAnnotation(Provider::class.java)?.path
                    ?: error("${c.name} is in routedClasses but has neither @Route nor @Provider")
                val old = table.put(path, c)
                check(old == null || old == c) { "$path is claimed by both ${old?.name} and ${c.name}" }
            }
            return table
        }

        /** The INSTANCE of a Kotlin `object`, or null for any other class. */
        private fun objectInstance(c: Class<*>): Any? {
            val f = try {
                c.getDeclaredField("INSTANCE")
            } catch (e: NoSuchFieldException) {
                return null
            }
            return if (Modifier.isStatic(f.modifiers) && f.type == c) f.get(null) else null
        }
    }
}

/** The provider registered under path if it is a T, otherwise null. */
fun <T : Any> KClass<T>.insOrNull(path: String): T? {
    val ins = Router.getInstance().getProvider(path)
    return if (java.isInstance(ins)) java.cast(ins) else null
}
