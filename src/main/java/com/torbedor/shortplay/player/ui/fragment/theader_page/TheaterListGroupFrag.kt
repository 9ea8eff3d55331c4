/*
 * Drama-list screen built on TheaterContentGroupFrag and registered under a route in the "feed"
 * module. It starts with a transparent background flag in extraParams. After the parent builds the
 * view, it hides the tab bar but keeps its space as a spacer, and it reports a fixed page type and
 * name for tracking. On every resume it schedules a delayed check that force-hides the coin or
 * gold float window, and hands its view track to SmallAmountNotifyManager.
 */
package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.torbedor.app.track.ITrackPage
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.Util
import com.torbedor.utils.extension.dp
import com.torbedor.utils.extension.invisible

@Module("feed")
@Route(
    path = "/main/feed/player/theaterListGroupFrag",
)
class TheaterListGroupFrag : TheaterContentGroupFrag(), ITrackPage {
    /**
     * Preset under TheaterContentFrag's background key with the transparent type; being a var, it
     * can be replaced before use.
     */
    override var extraParams: Bundle? =
        Bundle().apply {
            putString(TheaterContentFrag.KEY_BACKGROUND_TYPE, TheaterContentFrag.BACKGROUND_TYPE_TRANSPARENT)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        super.onCreateView(inflater, container, savedInstanceState)?.apply {
            // 隐藏 tab，高度为状态栏加 50dp
            vTab?.layoutParams?.let { layoutParams ->
                vTab?.invisible()
                // The tab is made invisible rather than gone, so it still takes this height. For
                // example, a 72px status bar plus 50.dp resolving to 150px gives 222px.
                layoutParams.height = Util.getStatusBarHeight() + 50.dp.toInt()
                (layoutParams as? LinearLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
                // Assigning the params back is what applies the new height and zero margins;
                // mutating the object alone does not request a new layout.
                vTab?.layoutParams = layoutParams
            }
            // Dark styling for the state view, consistent with groupIsLightBg returning false.
            vStatePayload?.updateLight(false)
        }

    override fun getPageType(): String = "dramalist"

    override fun getPageName(): String = "剧单"

    override fun topLabelNameId(): Int = com.torbedor.eva.resource.R.string.theater_tab_of_theater_hor_list

    override fun groupIsLightBg(): Boolean = false

    override val isHotListItem: Boolean
        get() = true

    override fun navKey(): String = "drama_list_zy543f7b"

    override fun onResume() {
        super.onResume()
        // The activity is read inside the 100 ms callback, so nothing happens if the fragment has
        // detached by then.
        HandlerUtil.postDelay(100) {
            // 金币悬浮窗正在显示时强制隐藏
            activity?.let { activity ->
                if (
                    FloatManagerProxy.isShowing(activity, "coin_float_view") ||
                    FloatManagerProxy.isShowing(activity, "gold_float_view")
                ) {
                    // Called when either of the two float keys is showing.
                    FloatManagerProxy.forceHide(activity)
                }
            }
        }
        SmallAmountNotifyManager.setLastViewTrack(mViewTrack)
    }
}
