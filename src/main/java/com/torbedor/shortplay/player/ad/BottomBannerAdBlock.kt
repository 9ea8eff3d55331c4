package com.torbedor.shortplay.player.ad

import android.view.View
import com.torbedor.app.view.block.Block

/** The player page's bottom banner ad; the tip under it for an item comes from [IBottomTipDelegate]. */
open class BottomBannerAdBlock : Block() {

    interface IBottomTipDelegate {
        /** The tip view for [item]; null when it has none. */
        fun getBottomTipView(item: Any?): View?
    }
}
