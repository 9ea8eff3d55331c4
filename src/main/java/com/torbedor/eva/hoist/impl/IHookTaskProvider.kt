package com.torbedor.eva.hoist.impl

import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull

/** The CPS report task of a theater delivery: which campaign click opened the theater. */
interface IHookTaskProvider : IProvider {

    fun setCurClickCps(cps: String, source: String, cpsUrl: String)

    /** The page after the theater entrance has been shown. */
    fun setHasShowNextPage(hasShow: Boolean)

    companion object {
        const val PATH = "/main/hoist/hookTask/"

        fun insOrNull(): IHookTaskProvider? = IHookTaskProvider::class.insOrNull(PATH)
    }
}
