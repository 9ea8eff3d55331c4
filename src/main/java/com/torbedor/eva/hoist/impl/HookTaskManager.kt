package com.torbedor.eva.hoist.impl

/** Keeps the campaign click of the current theater delivery for its CPS report. */
object HookTaskManager : IHookTaskProvider {
    var cps: String? = null
        private set
    var source: String? = null
        private set
    var cpsUrl: String? = null
        private set
    var hasShowNextPage = false
        private set

    override fun setCurClickCps(cps: String, source: String, cpsUrl: String) {
        this.cps = cps
        this.source = source
        this.cpsUrl = cpsUrl
    }

    override fun setHasShowNextPage(hasShow: Boolean) {
        hasShowNextPage = hasShow
    }
}
