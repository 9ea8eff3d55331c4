/*
 * Defines developer-module hooks whose defaults apply when no implementation loads: pinning on,
 * caller defaults passed back, an empty AB map, a null channel and a no-op openDeveloper.
 */
package com.torbedor.eva.developer.api

import android.content.Context
import com.torbedor.router.api.IProvider

interface IDeveloperProvider : IProvider {

    open fun isSSLPinningEnable(): Boolean = true

    open fun getDg(defaultValue: Int): Int = defaultValue

    open fun getABConfig(): Map<String, String> = emptyMap()

    open fun getChannel(): String? = null

    open fun getInnerVersionCode(defaultValue: String): String? = defaultValue

    open fun openDeveloper(context: Context) {

    }

    companion object {
        // 实现类ClassName
        const val IMPL_CLASS = "com.torbedor.eva.developer.DeveloperProvider"

        // Module
        const val MODULE = "developer"

        // 路由
        const val PATH = "/main/" + MODULE + "/developer/"

        /**
         * Loads IMPL_CLASS by name through the companion's class loader; any Throwable from
         * loading, creating or casting yields an anonymous instance using only the defaults above.
         */
        fun developerProvider(): IDeveloperProvider {
            return try {
                javaClass.classLoader.loadClass(IMPL_CLASS).newInstance() as IDeveloperProvider
            } catch (e: Throwable) {
                object : IDeveloperProvider {}
            }
        }
    }
}
