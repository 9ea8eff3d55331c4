package com.torbedor.shortplay.player.ad

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.ad.api.IAdPosManager
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.BottomTipBlock
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.fragment.BaseRedPackAndAdFragment

/**
 * The player page's bottom banner ad, in the page's bottom ad container (never on the main tab):
 * the ad plugin's banner position, set up at once or, with [delayInit], when the page asks
 * ([initBottomAdManager]). Each page shown, the banner hears of it and the container shows the
 * item's tip from the [IBottomTipDelegate]. The plugin's replies tell whether the banner shows and
 * its height, which the pages keep clear of. The feed ([vm]) and the scene's bottom tip block are
 * not read.
 */
open class BottomBannerAdBlock(
    private val fragment: BaseRedPackAndAdFragment<*>,
    vm: AbsFeedViewModel,
    private val playType: String,
    private val delayInit: Boolean,
    bottomTipBlock: BottomTipBlock?,
    private val isMainTab: Boolean,
) : Block() {
    private var manager: IAdPosManager? = null
    private var tipDelegate: IBottomTipDelegate? = null
    private var tipView: View? = null

    interface IBottomTipDelegate {
        /** The tip view for [item]; null when it has none. */
        fun getBottomTipView(item: Any?): View?
    }

    fun setBottomTipDelegate(delegate: IBottomTipDelegate) {
        tipDelegate = delegate
    }

    override fun onViewCreated() {
        if (!delayInit) initBottomAdManager()
    }

    private fun container(): FrameLayout? = fragment.mRootView?.findViewById(R.id.fl_bottom_ad)

    fun initBottomAdManager() {
        if (isMainTab || manager != null) return
        val activity = fragment.activity ?: return
        val extras = Bundle().apply {
            putString("adPos", Const.POS_VIDEO_PLAYER)
            putString(Const.Param.PLAY_TYPE, playType)
        }
        val banner = AdProxy.getAdPosManager(activity, null, extras, object : Callback {
            override fun onReply(result: Bundle?, vararg msgs: Any?) {
                if (result?.containsKey(Const.Param.BOTTOM_BANNER_SHOW) != true) return
                val shown = result.getBoolean(Const.Param.BOTTOM_BANNER_SHOW)
                fragment.setBottomMargin(if (shown) result.getInt(Const.Param.BOTTOM_BANNER_HEIGHT) else 0)
            }
        })
        manager = banner
        banner.getAdView(activity, extras)?.let(::addToContainer)
    }

    /** Page [position], holding [item], is shown. */
    fun onPageSelected(position: Int, item: VodItem?) {
        val activity = fragment.activity ?: return
        manager?.onAdShow(activity, Bundle().apply { putInt(Const.Param.ITEM_POSITION, position) })
        tipView?.let { container()?.removeView(it) }
        tipView = tipDelegate?.getBottomTipView(item)?.also { tip ->
            if (tip.parent == null) addToContainer(tip)
        }
    }

    /**
     * The pages call in from the pager's layout pass, which would leave [view] unmeasured: the
     * container lays it out in the next pass.
     */
    private fun addToContainer(view: View) {
        val container = container() ?: return
        container.addView(view)
        container.post { container.requestLayout() }
    }

    override fun onDestroy() {
        manager?.onDestroy()
        manager = null
    }
}
