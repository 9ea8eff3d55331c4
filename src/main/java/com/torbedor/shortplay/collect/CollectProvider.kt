package com.torbedor.shortplay.collect

import com.torbedor.base.router.ICollectProvider
import com.torbedor.shortplay.collect.ui.PlayCollectTabFragment

/** The home tab's services (ICollectProvider), answered by the home tab on screen. */
object CollectProvider : ICollectProvider {
    private val page: PlayCollectTabFragment? get() = PlayCollectTabFragment.current?.get()

    override fun toTabByName(name: String) {
        page?.toTabByName(name)
    }

    /** Back on the home tab goes first to its recommend tab (the main page does that), so nothing here. */
    override fun onBackPressed(): Boolean = false

    override fun getCurrentTabName(): String? = page?.getCurrentTabName()

    /** The top tabs are fixed, so the remote config changes none of them. */
    override fun onConfigRequestSuccess() {}
}
