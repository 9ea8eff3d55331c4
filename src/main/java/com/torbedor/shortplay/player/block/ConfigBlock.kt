package com.torbedor.shortplay.player.block

import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.shortplay.player.ui.fragment.BaseFeedFragment

/** A feed scene's page settings: the pages keep clear of the bottom ad's height ("ad_bottom_margin"). */
class ConfigBlock(private val page: BaseFeedFragment<*>) : Block() {
    override fun onViewCreated() {
        setFragment(page)
        getObservable("ad_bottom_margin", Int::class.java).subscribe { margin ->
            getData(ShortVideoPageView::class.java)?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, margin) }
        }
    }
}
