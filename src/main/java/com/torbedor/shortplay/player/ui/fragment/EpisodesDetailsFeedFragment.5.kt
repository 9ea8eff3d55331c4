package com.torbedor.shortplay.player.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import com.torbedor.app.account.api.account
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.ShortVideoSelectionDialogFragment
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.data.SelectionUIOptions
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version.ShortVideoSelectionDialogFrag
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VideoExtraKey.getWatchProcess
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.base.utils.FeatureLog
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.dialog.dialog.TouFangDialog
import com.torbedor.shortplay.player.utils.PageComputeHelper
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import org.json.JSONObject

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    private var currentPlayId: Int = 0
    private var currentVideoSort = 1
    private var isManualStart: Boolean = false
    private var jumpType: String? = null
    private var isVip: Boolean = false
    private var currentVideoModel: ExternalVideoModel? = null
    private var fromScene: String = "其他"
    private var hasSyncVideoData : Boolean? = false
    private var isGotoPay: Boolean = false

    private var episodeSelDialog: ShortVideoSelectionDialogFrag? = null

    private var toufangDialog: TouFangDialog? = null
    private var isDialogShowing = false
    private var isTF = false
    private var touFangClickTime = ""
    private lateinit var toufangCurrent: String
    private lateinit var toufangStatus: String

    private val videoQuality = VideoQuality()
    /**
     * 展示选集弹窗
     */
    private fun showEpisodesDialog() {
        val seriesData = mViewModel?.currentPageData
        // currentPageData may still be null right after entry. In that case the dialog is skipped,
        // not queued.
        if (seriesData == null) {
            FeatureLog.Optimization306.logD("数据为就绪 , 不具备展示选集弹窗条件 , 应该在毫秒级的时间间隔后可用")
            return
        }

        FeatureLog.Optimization306.logD("选集弹窗触发了")
        ShortVideoSelectionDialogFrag.DEBUG_ING = false
        episodeSelDialog = ShortVideoSelectionDialogFrag.show(
            childFragmentManager,
            EpisodesDetailsFeedViewModel::class.java
        )
        isDialogShowing = true
    }

    /**
     * 展示选集弹窗
     */
    private fun showEpisodesDialog2() {
        ShortVideoSelectionDialogFragment.newInstanceAndShow(
            this,
            SelectionUIOptions(
                EpisodesDetailsFeedViewModel::class.java, false, true
            )

        )
        isDialogShowing = true
    }

    private fun showScreenInfo() {
        // This cancels pending work posted with the "clear" token, so a delayed clear does not
        // hide the screen info again.
        HandlerUtil.getCurrHandler().removeCallbacksAndMessages("clear")
        videoSceneview?.pageView()?.putItemData("clear_screen", false)
    }

    private fun showTFDialog(bundle: Bundle) {
        val dialog = TouFangDialog(requireActivity())
        toufangDialog = dialog
        dialog.setPlayInfo(
            bundle.getString("EXTRA_PLAYNAME"),
            bundle.getString("EXTRA_PLAYCOVER")
        )
        dialog.setOnConfirmListener { goPlay ->
            isDialogShowing = false
            if (goPlay) {
                touFangPop("click_window", bundle, "是")
                val playId = bundle.getString("EXTRA_PLAYID", "")
                // An empty play id only records the click, and nothing is switched.
                if (!TextUtils.isEmpty(playId)) {
                    isTF = true
                    touFangClickTime = bundle.getString("EXTRA_TOUFANGCLICKTIME", "0")
                    touFangEvent("task_toufang_openplay", "success")
                    // EXTRA_PLAYID and EXTRA_EPISODENAME must hold decimal integers, because toInt
                    // throws otherwise. The episode name defaults to "1".
                    val to = playId.toInt()
                    val sort = bundle.getString("EXTRA_EPISODENAME", "1")
                    val intSort = sort.toInt()
                    val forceOrder = bundle.getBoolean("force_order", false)
                    switchPlay(to, intSort, forceOrder)
                }
            } else {
                touFangPop("click_window", bundle, "否")
            }
        }
        dialog.show()
        isDialogShowing = true
        // The pop event is tracked after the dialog is shown.
        touFangPop("pop_window", bundle)
    }

    private fun startRequest() {
        mViewModel?.updateCurrentOrder(currentVideoSort)
        val start = PageComputeHelper.getPageStartIndex(currentVideoSort)
        // This asks for thirty orders, from the page start through start + 29.
        mViewModel?.requestPlayVideos(
            currentPlayId, start, start + 29, "scene_refresh"
        )
    }

    /**
     * Callers supply videoSort as an episode order that starts at 1, matching the default.
     */
    private fun switchPlay(newPlayId: Int, videoSort: Int = 1, forceOrder: Boolean = false) {
        LOG.D("EpisodesDetailsFeedFragment", "switchPlay")
        if (currentVideoSort == videoSort) {
            isManualStart = true
        }
        PlayImmerseLBlock.setImmerseState(false)
        currentVideoSort = videoSort
        currentPlayId = newPlayId
        // forceOrder requests the page around videoSort directly. Otherwise the saved play record
        // is requested instead.
        if (forceOrder) {
            startRequest()
        } else {
            requestRecord()
        }
    }

    private fun syncIfNeed() {
        syncVideoData()
        // Only a change in VIP state triggers a new request, and isVip is kept in step with the
        // account.
        if (isVip != (getPrivilegeInfo(account())?.isVip == true)) {
            isVip = getPrivilegeInfo(account())?.isVip == true
            startRequest()
        }
        // The pay flag is cleared even when VIP state did not change.
        isGotoPay = false
    }

    private fun syncVideoData() {
        val pendingVideoItem = PlayProgressSync.pendingVideoItem
        // This runs before the null check, so pending data is initialised for currentPlayId even
        // when there is no pending item.
        mViewModel?.initPendingData(currentPlayId.toString())
        if (pendingVideoItem == null) {
            return
        }
        FeatureLog.MiniWin.logD(
            """
            syncVideoData 同步缓存videomodel --- 1
            pendingVideoItem?.vid                                   -> ${pendingVideoItem.vid}
            pendingVideoItem?.collectionInfo?.playName              -> ${pendingVideoItem.collectionInfo?.playName}
            (pendingVideoItem as? ExternalVideoModel)?.watchProgress-> ${(pendingVideoItem as? ExternalVideoModel)?.watchProgress}
            pendingVideoItem?.getWatchProcess()                     -> ${pendingVideoItem?.getWatchProcess()}
        """.trimIndent()
        )
        if ("WINDOW_CLICK" == jumpType) {
            FeatureLog.MiniWin.logI("-->JUMP_FORM_MIN_WINDOW_CLICK")
            syncVideoDataOtherAction(pendingVideoItem)
        } else if (mViewModel?.isFromFeed() == true && "FEED_CLICK" == jumpType) {
            FeatureLog.MiniWin.logI("-->JUMP_FORM_FEED_CLICK")
            // A feed click is synced only once per fragment. A mini-window click resyncs on every
            // call.
            if (hasSyncVideoData == false) {
                onStartPlay(
                    pendingVideoItem,
                    pendingVideoItem.getWatchProcess() ?: 0L,
                    pendingVideoItem.duration
                )
                syncVideoDataOtherAction(pendingVideoItem)
                hasSyncVideoData = true
            }
        }
    }

    private fun syncVideoDataOtherAction(pendingVideoItem: VideoModel?) {
        // The first-frame callback runs before currentVideoModel and currentVideoSort are replaced
        // with the pending item.
        onFirstFramePrepare(pendingVideoItem)
        currentVideoModel = pendingVideoItem as ExternalVideoModel?
        currentVideoSort = currentVideoModel?.collectionInfo?.order!!
        videoQuality.onPageSelected(pendingVideoItem, 0)
    }

    private fun touFangEvent(eventName: String, reqResult: String, errMsg: String = "") {
        val tracker = IHoistProvider.insOrNull()
        if (tracker != null) {
            // The step and status are recorded only when a tracker exists, and toufangBack reads
            // them later.
            setToufangCurrent(eventName)
            setToufangStatus(reqResult)
            tracker.sendEvent(eventName, reqResult, errMsg)
        }
    }

    private fun touFangPop(eventName: String, extraData: Bundle, content: String? = null) {
        val track = JSONObject()
        track.put("window_name", "投放弹窗")
        track.put("position", "投放弹窗")
        track.put("window_type", "other")
        track.put("duanju_id", extraData.getString("EXTRA_PLAYID", ""))
        track.put("duanju_name", extraData.getString("EXTRA_PLAYNAME", ""))
        track.put("juji_name", extraData.getString("EXTRA_EPISODENAME", "1"))
        track.put("juji_id", extraData.getString("EXTRA_EPISODEID", ""))
        track.put("launch_time", extraData.getLong("EXTRA_LAUNCHTIME", 0L))
        if (content != null) track.put(
            "content", content
        )
        TrackUtils.track(mViewTrack, eventName, track)
    }


    private fun toufangBack() {
        if (!isTF) {
            return
        }
        // After startplay or getplay, a success status means the failure is reported as
        // first-frame play. Any other status reports startplay failure.
        if (TextUtils.equals(toufangCurrent, "task_toufang_startplay") || TextUtils.equals(
                toufangCurrent, "task_toufang_getplay"
            )
        ) {
            if (TextUtils.equals(toufangStatus, "success")) touFangEvent(
                "task_toufang_fistframeplay", "fail", "用户主动退出播放页"
            )
            else touFangEvent("task_toufang_startplay", "fail", "用户主动退出播放页")
        } else if (TextUtils.equals(toufangCurrent, "task_toufang_openplay")) {
            touFangEvent("task_toufang_startplay", "fail", "用户主动退出播放页")
        }
    }

    private fun toufangStartErr(err: String) {
        if (!isTF) {
            return
        }
        touFangEvent("task_toufang_startplay", "fail", err)
    }

    private fun trackPlayContentClick(position: String, content: String) {
        TrackUtils.track(mViewTrack, "click_play_content", JSONObject().apply {
            currentVideoModel?.apply {
                // putIfAbsent keeps any value already present, so the video fields take precedence
                // over position and content.
                putIfAbsent("juji_name", collectionInfo?.order?.toString())
                putIfAbsent("juji_id", juJiId?.toString())
                putIfAbsent("duanju_id", collectionInfo?.playId)
                putIfAbsent("duanju_name", collectionInfo?.playName)
            }
            putIfAbsent("position", position)
            putIfAbsent("content", content)
        })
    }

    private fun trackShow() {
        TrackUtils.track(mViewTrack, "enter_play_page", JSONObject().apply {
            (currentPlayVideoData as? ExternalVideoModel)?.apply {
                putIfAbsent("juji_name", collectionInfo?.order?.toString())
                putIfAbsent("juji_id", juJiId?.toString())
                putIfAbsent("duanju_id", collectionInfo?.playId)
                putIfAbsent("duanju_name", collectionInfo?.playName)
                putIfAbsent("accessplay_source", fromScene)
                // A request id is attached only for the two recommendation-page sources.
                if ("推荐页-右滑" == fromScene
                    || "推荐页-自动播放下一集" == fromScene
                ) {
                    putIfAbsent("request_id", chainId)
                }

            }
        })
    }

    /**
     * 尝试加载上一页
     */
    private fun tryLoadBeforePage(videoModel: ExternalVideoModel) {
        val order = videoModel.collectionInfo?.order ?: return
        if (order <= 0) {
            return
        }

        // 当前页无需向上加载
        if (PageComputeHelper.getPage(order) <= 1) {
            return
        }

        // 接近本页起始位置且上一页尚未加载时，向前加载
        val start  = PageComputeHelper.getPageStartIndex(order)
        // Loading starts only when the order is within the first four positions of its page,
        // offsets 0 to 3.
        if (order - start <= 3) {
            // start - 1 is the last order of the previous page, so this yields that page's number.
            val beforePage = PageComputeHelper.getPage(start - 1)
            // Comparing with false skips loading when currentPlayId has no page map yet. It loads
            // only when the map exists and lacks beforePage.
            if (mViewModel?.playIdForPageData?.get(currentPlayId)?.containsKey(beforePage) == false) {
                mViewModel?.loadBefore()
            }
        }
    }

}
