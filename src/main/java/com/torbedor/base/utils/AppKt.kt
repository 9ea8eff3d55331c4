package com.torbedor.base.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** The app-wide coroutine scope, for work that outlives any one page. */
object AppKt {
    private val appScope: CoroutineScope = MainScope()

    fun scope(): CoroutineScope = appScope
}
