package com.torbedor.base.router

import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull

/**
 * The collect (home) tab and its inner tabs, e.g. "RECOMMENDED".
 */
interface ICollectProvider : IProvider {

    fun toTabByName(name: String)

    /** True when the tab handled the back press itself. */
    fun onBackPressed(): Boolean

    fun getCurrentTabName(): String?

    /** The remote config has been fetched. */
    fun onConfigRequestSuccess()

    companion object {
        const val PATH = "/main/collect/collect/provider"

        @JvmStatic
        fun insOrNull(): ICollectProvider? = ICollectProvider::class.insOrNull(PATH)
    }
}
