package com.torbedor.shortplay.player.ad

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.drakeet.multitype.ItemViewDelegate
import com.tencent.mmkv.MMKV
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.ad.api.IAdPosManager
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.guanyue.ad.middle.feed.AdMiddleFeedItemDelegate
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import com.torbedor.shortplay.player.PlayTimeManager
import com.torbedor.shortplay.player.ui.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerAdsTest.ShadowAdProxy::class], instrumentedPackages = ["com.torbedor.ad.api"])
class PlayerAdsTest {

    /** The ad plugin for this test: its middle-feed position has ads (see [Plugin]). */
    @Implements(AdProxy::class)
    class ShadowAdProxy {
        @Implementation
        fun getAdPosManager(activity: Activity, any: Any?, extras: Bundle, callback: Callback): IAdPosManager =
            Plugin.also { it.callback = callback }
    }

    /**
     * Middle-feed ads: one after the second video the user sees, cached at once and told back.
     * Anchor ads: shown in every scene, after 1 s of an episode.
     */
    object Plugin : IAdPosManager {
        var callback: Callback? = null
        val asked = mutableListOf<Bundle>()
        val calls = mutableListOf<String>()

        override fun transact(bundle: Bundle, callback: Callback?): Bundle? {
            when (bundle.getString(Const.COMMAND)) {
                "IS_SHOW_ANCHOR_AD" -> return Bundle().apply { putBoolean("CAN_SHOW_ANCHOR_AD", true) }
                "GET_WAIT_SECONDS" -> return Bundle().apply { putInt("GET_WAIT_SECONDS", 1) }
            }
            if (bundle.getString(Const.COMMAND) != Const.COMMAND_NEED_INSERT_MIDDLE_AD_NEXT) return null
            asked += bundle
            val due = bundle.getInt("item_type") == 0 && bundle.getFloat("ad_start_in_position") == 2f
            return Bundle().apply { putInt("item_type", if (due) 1 else 0) }
        }

        override fun loadAd(activity: Activity, bundle: Bundle?) {
            this.callback!!.onReply(Bundle().apply {
                putString(Const.COMMAND, Const.COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE)
                putBoolean("isVideoAd", true)
            })
        }

        override fun getAdView(activity: Activity, bundle: Bundle?): View = View(activity)
        override fun transactObject(code: Int, arg: Any?, callback: Callback?): Any? = null.also { calls += "object $code" }
        override fun setExtras(extras: Bundle?) {}
        override fun onAdShow(activity: Activity, bundle: Bundle?) { calls += "show" }
        override fun onAdHide(activity: Activity, bundle: Bundle?) {}
        override fun onAdResume(activity: Activity, bundle: Bundle?) {}
        override fun onAdPause(activity: Activity, bundle: Bundle?) {}
        override fun onAdDismiss(activity: Activity, bundle: Bundle?) { calls += "dismiss" }
        override fun onDestroy() {}
    }

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val scene = ShortVideoSceneView(activity)
    private val page = scene.pageView()
    private val feed = RecommendFeedViewModel()
    private val ads = AdMiddleFeedViewModel()
    private val videos = (1..8).map { order -> VideoModel().apply { vid = "v$order"; url = "https://media.example/$order.mp4" } }

    @Before
    fun showFeed() {
        MMKV.initialize(activity)
        VodSdk.init()
        Plugin.asked.clear()
        Plugin.calls.clear()
        activity.setContentView(scene)
        page.adapterApply {
            register(VideoModel::class.java, object : ItemViewDelegate<VideoModel, RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(context: Context, parent: ViewGroup) = object : RecyclerView.ViewHolder(
                    FrameLayout(context).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
                ) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: VideoModel) {}
            })
            register(AdMiddleFeedData::class.java, AdMiddleFeedItemDelegate(ads))
        }
        page.bindLifecycleOwnerAndDataSource(activity, feed)
        feed.dataSourceSync(videos)
        ads.init(activity, scene, feed, true, Const.ContentType_ShortPlay)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The user lands on [position], as the feed page tells the ads. */
    private fun select(position: Int) {
        page.swipeToSpecifiedVideo(position, false)
        idle()
        ads.onPageSelected(position, feed.dataSource.value!![position])
        idle()
        ads.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_IDLE)
        idle()
    }

    private fun kinds() = feed.dataSource.value!!.map { if (it is AdMiddleFeedData) "ad" else (it as VideoModel).vid }

    @Test
    fun theAdGoesAfterTheSecondVideoSeenAndLeavesFivePagesOn() {
        select(0)
        assertEquals(listOf("v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8"), kinds())
        // the plugin is asked with the count of videos seen
        assertEquals(1f, Plugin.asked.last().getFloat("ad_start_in_position"))

        select(1)
        assertEquals(listOf("v1", "v2", "ad", "v3", "v4", "v5", "v6", "v7", "v8"), kinds())
        assertEquals("v2", Plugin.asked.last().getString("playId"))

        // the ad's page is shown to the plugin and to its page; a video seen again is not counted again
        select(2)
        assertEquals(listOf("show"), Plugin.calls)
        assertEquals(true, ads.adShowState.value?.first)
        select(1)
        assertEquals(2f, Plugin.asked.last().getFloat("ad_start_in_position"))
        assertEquals(1, kinds().count { it == "ad" })

        // five pages past the seen ad it goes, and the user stays on the same video
        (3..6).forEach(::select)
        assertEquals(9, kinds().size)
        select(7)
        assertEquals(listOf("v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8"), kinds())
        assertEquals(listOf("show", "dismiss"), Plugin.calls)
        assertEquals(6, page.viewPager().currentItem)
    }

    @Test
    fun aClosedAdLeavesTheFeedAndIsDismissedOnce() {
        (0..2).forEach(::select)
        assertEquals("ad", kinds()[2])
        Plugin.callback!!.onReply(Bundle().apply { putString(Const.COMMAND, Const.PARAM_CLOSE_AD) })
        idle()
        assertEquals(listOf("v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8"), kinds())
        assertEquals(listOf("show", "dismiss"), Plugin.calls)

        // ad-free afterwards: nothing is left to dismiss
        ads.adFreeOn()
        idle()
        assertEquals(listOf("show", "dismiss"), Plugin.calls)
    }

    @Test
    fun theAnchorAdsWaitComesFromThePluginAndWatchingPastItAsksForTheAd() {
        val playTime = PlayTimeManager()
        val anchor = AnchorAdViewModel()
        anchor.init(activity, scene, playTime, Const.SCENE_TYPE_FEED)
        assertEquals(1, anchor.getAnchorWaitSec())
        val requests = mutableListOf<String>()
        page.blockManager.getObservable(PlayTimeManager.REQUEST_ANCHOR_AD_EVENT, String::class.java).subscribe { requests += it }

        // the plugin's configuration: the ad is cached and the wait set
        Plugin.callback!!.onReply(Bundle().apply {
            putString(Const.COMMAND, "COMMAND_INIT_CONFIG")
            putInt("GET_WAIT_SECONDS", 1)
        })
        idle()
        assertEquals(listOf("object 1"), Plugin.calls)
        listOf(100L, 600L, 1100L).forEach { playTime.onPlaybackProgress("1001-1", it, page.blockManager, Const.SCENE_TYPE_FEED) }
        assertEquals(listOf("1001-1"), requests)
    }
}
