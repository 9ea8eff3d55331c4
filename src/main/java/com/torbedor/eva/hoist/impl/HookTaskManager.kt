package com.torbedor.eva.hoist.impl

/** Keeps the CPS code of the campaign click that opened the theater, for its CPS report. */
object HookTaskManager : IHookTaskProvider {
    var cps: String? = null
        private set
    var hasShowNextPage = false
        private set

    override fun setCurClickCps(cps: String, source: String, cpsUrl: String) {
        this.cps = cps
    }

    override fun setHasShowNextPage(hasShow: Boolean) {
        hasShowNextPage = hasShow
    }
}
