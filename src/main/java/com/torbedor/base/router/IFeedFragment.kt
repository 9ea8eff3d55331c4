package com.torbedor.base.router

import com.torbedor.app.vod.scene.api.VodItem

/** A vertical feed page as its host tab sees it. */
interface IFeedFragment {

    /** True when the page handled the back press itself. */
    fun onBackPressed(): Boolean

    fun getSelectPosition(): Int

    fun getCurrentVideoItem(): VodItem?

    fun setBottomMargin(bottomMargin: Int)

    fun setOnFeedFragmentStatusListener(l: OnFeedFragmentStatusListener)
}

interface OnFeedFragmentStatusListener {
    fun onPageSelected(position: Int, item: VodItem)
}
