/*
 * Runs the full-screen, swipe-through player for one drama's episodes and hands over to the next
 * drama when one ends. initView reads the drama id, the 1-based starting episode
 * (currentVideoSort) and several flags from the arguments. initData subscribes to the view model's
 * LiveData and starts the first page request, either directly or through the watch record. Each
 * page selection updates currentVideoModel and currentVideoSort, and it drives the end-of-drama
 * recommendation, loading of the page before, and the nested VideoQuality helper, which keeps one
 * clarity per account and drama. A back press runs a chain of exit dialogs before finishPlay, and
 * start-play callbacks pass through OnStartPlayProxy for a one-time seek and progress reporting.
 */
package com.torbedor.shortplay.player.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.ViewPager2
import com.ss.ttvideoengine.InfoWrapper
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.host.api.isDebug
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.view.block.Block
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.QualityChangeStatus
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.isCollected
import com.torbedor.app.vod.scene.data.model.toMediaSource
import com.torbedor.app.vod.scene.ui.video.scene.ListDiffCallbackFactory
import com.torbedor.app.vod.scene.ui.video.scene.PlayerListDiffCallback
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.DataLFragment
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.ShortVideoSelectionDialogFragment
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.data.SelectionUIOptions
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version.ShortVideoSelectionDialogFrag
import com.torbedor.base.PageRecordSp
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.base.bean.Clarity
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.IEpisodesItemData
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.bean.VideoExtraKey.getWatchProcess
import com.torbedor.base.bean.VideoModelExtend
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.IMine
import com.torbedor.base.router.mine
import com.torbedor.base.utils.Env
import com.torbedor.base.utils.FeatureLog
import com.torbedor.base.utils.UiUtil
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.imageloader.ZYImageLoader
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.feed.viewmodel.UpdatePlayVM
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.block.PlaySpeedBlockNew
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.shortplay.player.itemdelegate.PlayEndRecommendDelegate
import com.torbedor.shortplay.player.mini_video.MiniWin
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.APPImpl
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.activity.InstanceState
import com.torbedor.shortplay.player.ui.activity.ShortPlayDetailActivity
import com.torbedor.shortplay.player.ui.dialog.CollectGuideDialog
import com.torbedor.shortplay.player.ui.dialog.ExitRecommendDialog
import com.torbedor.shortplay.player.ui.dialog.TfGuideDialog
import com.torbedor.shortplay.player.ui.dialog.dialog.TouFangDialog
import com.torbedor.shortplay.player.ui.dialog.video_quality_change_dialog.VideoQualityChangeDialog
import com.torbedor.shortplay.player.utils.DialogFrequencyController
import com.torbedor.shortplay.player.utils.PageComputeHelper
import com.torbedor.shortplay.player.utils.PlaySpeedRecordUtils
import com.torbedor.shortplay.player.utils.getPlayerViewModel
import com.torbedor.shortplay.sls.PlayRechargeErrorTech
import com.torbedor.tripartite.base.bean.ZYPlatformMedia
import com.torbedor.tripartite.pay.listener.ZYPayListener
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.extension.getDp
import com.torbedor.utils.extension.gone
import com.torbedor.utils.extension.isVisible
import com.torbedor.web.business.pay.ZYPayUtil
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Registered with the router at this path. The base class supplies mViewModel (an
 * EpisodesDetailsFeedViewModel), videoSceneview and the tracking and ad hooks that the code below
 * overrides or calls.
 */
@Route(path = "/main/feed/player/videoDetailsSetFeed")
@Module("feed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {
    /**
     * Keys for arguments and intent extras. Several readers below (handleNewIntent, initView,
     * syncVideoData, videoPlayerStartReal) use the same texts as literals instead of these
     * constants, so a renamed value must be changed in both places.
     */
    companion object {
        const val TAG = "EpisodesDetailsFeedFragment"

        const val ACTION_SWITCH_PLAY = "action_switch_play"
        const val FROM_SCENE = "from_scene"
        const val FROM_PAGE = "from_page"
        const val SOURCE_TYPE = "source_type"
        const val COLLECTION_TYPE = "collection_type"
        const val ORIGINAL_VIDEO_ID = "original_video_id"
        const val EXTERNAL_ID = "externalId"
        const val EPISODES_ID = "episodesId"
        const val VIDEO_INFO = "videoInfo"
        const val VIDEO_MODEL = "videoModel"
        const val FEED_VIDEO_INFO_DATA = "feed_video_info_data"
        const val FEED_NOW_VIDEO_PROGRESS = "feed_now_video_progress"
        const val VIDEO_SORT = "VIDEO_SORT"
        const val DETAILS_REFRESH_VIDEO_ITEM = "DETAILS_REFRESH_VIDEO_ITEM"
        const val JUMP_TYPE = "jump_type"
        const val ACTION_CHOOSE_EPISODES = "action_choose_episodes"
        const val SHOW_CHOOSE_DIALOG = "show_choose_dialog"
        /**
         * Tokens for delayed handler messages, all removed in clearMsg. onScreenVisibleChanged and
         * showScreenInfo remove the literal "clear", which equals CLEAR_SCREEN.
         */
        private const val CLEAR_SCREEN = "clear"
        private const val ADD_END_TO_DATA = "add_end_to_data"
        private const val ADD_FRONT_TO_DATA = "add_front_to_data"
        private const val JUMP_TO_FIRST_PAGE = "jump_to_first_page"
        /**
         * pushType value that enables the wish-list handling in initData: collect on start, then
         * jump to the requested episode once enough items are loaded.
         */
        const val WISH_LIST = 19

        //    自动跳转
        const val JUMP_FORM_AUTO = "AUTO"

        //    搜索结果点击跳转
        const val JUMP_FORM_SEARCH_CLICK = "SEARCH_CLICK"
        //    推送点击
        const val JUMP_FORM_PUSH_CLICK = "PUSH_CLICK"
        //    用户点击短剧流
        const val JUMP_FORM_FEED_CLICK = "FEED_CLICK"
        //    用户点击详情页
        const val JUMP_FORM_DETAIL_CLICK = "DETAIL_CLICK"
        //    小窗点击
        const val JUMP_FORM_MIN_WINDOW_CLICK = "WINDOW_CLICK"
        const val JUMP_FORM_TRIVIAL_CLICK = "TRIVIAL_CLICK"
        //    剧场点击进入
        const val JUMP_FORM_THEATER_CLICK = "THEATER_CLICK"
        //   Banner点击进入
        const val JUMP_FORM_BANNER_CLICK = "BANNER_CLICK"

        /**是否强制按顺序播放**/
        const val FORCE_ORDER = "force_order"

        /** push点击类型 */
        const val PUSH_TYPE = "push_type"

        /**
         * Holds the last show time of the exit recommendation dialog. exitRecommendDialog writes
         * it and initData reads the same text as a literal to enforce the seven-day gap.
         */
        private const val SP_KEY_EXIT_RECOMMEND_DIALOG_SHOW_TIME = "sp_key_exit_recommend_dialog_show_time"
    }

    /**
     * Fallback source label for tracking. getFromScene prefers a per-drama entry in fromSceneMap,
     * and handleNewIntent resets it to this default when the extra is missing or empty.
     */
    private var fromScene = "其他"
    private var fromPage: Int = 0
    private var videoModel: VideoModel? = null


    /**
     * The drama id the page was opened with, falling back to currentPlayId when the bundle has no
     * value or has 0. finishPlay compares it with currentPlayId to decide whether playback must
     * stop before returning to the feed.
     */
    private var originalVideoId: Int = 0
    /**
     * Set when the recharge page is opened and cleared by syncIfNeed on the next resume.
     */
    private var isGotoPay = false
    /**
     * Set by switchPlay when the requested episode number equals the current one, because swiping
     * to the same position may not start playback. The next refresh success consumes it once:
     * after 100 ms it starts playback if the player is not already playing.
     */
    private var isManualStart = false
    /**
     * Progress handed in through the arguments. OnStartPlayProxy seeks to it once on the first
     * start of the matching episode, and onSortRequested zeroes it when the watch record moves to
     * another episode.
     */
    private var videoProgress: Long = 0

    /**
     * Created in onCreateView, so it exists before onResume calls updatePlay on it.
     */
    private lateinit var updatePlayVM: UpdatePlayVM
    /**
     * The episode chooser. It is dismissed when the seek bar starts dragging and again in
     * onDestroy.
     */
    private var episodeSelDialog: ShortVideoSelectionDialogFrag? = null
    private var isDialogTFShowing: Boolean = false
    /**
     * True while any dialog opened by this fragment is up. onBack ignores presses while it is set,
     * and isShowingDialog reports it to the base class.
     */
    private var isDialogShowing: Boolean = false

    // 标识是否是抖音
    private var isDouYin = false

    /**
     * Numeric drama id now being played. Arguments, switchPlay and aboutRecommend (from the
     * selected item's collection info) all set it, and 0 means it has not been parsed yet.
     */
    private var currentPlayId: Int = 0
    /**
     * Drama id seen on the previous aboutRecommend call. A difference marks entry into a new
     * drama.
     */
    private var prePlayId: Int = 0

    /**
     * Index into the view model's data source of the selected page, not the episode number. Ads
     * and recommendation pages take positions too.
     */
    private var currentPosition: Int = 0
    private var videoCount = 0
    private var videoInfo: Bundle? = null

    /**
     * Set when a PlayEndRecommendBean page is selected. onPageScrollStateChanged uses it to remove
     * that page once the user settles elsewhere.
     */
    private var isRecommendHasShow = false
    /**
     * How the page was entered. "FEED_CLICK" and "WINDOW_CLICK" pick the progress-sync path, the
     * start-play path and whether videoPlayerStartReal swaps in the player. The end-of-drama jump
     * sets it to "AUTO".
     */
    private var jumpType: String? = null
    private var isVip = false
    /**
     * Campaign mode flag ("toufang" launch). It gates auto-collect, the exit guide, tab switching
     * on finish and the first-frame bookkeeping.
     */
    private var isTF = false

    /**
     * The last selected ExternalVideoModel. Recharge, tracking, retries and the quality helper
     * read it. It stays null until a page with such an item is selected or a mini-window sync sets
     * it.
     */
    private var currentVideoModel: ExternalVideoModel? = null

    // 当前播放剧集的排序方式
    private var currentVideoSort = 1
    /**
     * Makes the exit recommendation dialog appear at most once per fragment instance.
     */
    private var exitRecommendShow = false
    private var exitRecommendList: List<PlayEndRecommendBean.RecommendBean>? = null
    private var isFirstStartPlay = true

    private var isLogin = false

    /**
     * Source label per drama id, written when a drama is opened from the exit dialog and read by
     * getFromScene.
     */
    private val fromSceneMap = mutableMapOf<String, String>()

    /**
     * Reset when the view is created and when a recommended drama is opened. exitCollectGuide only
     * shows after 30 000 ms have passed since this time.
     */
    private var enterTime = 0L

    /**
     * Time of the last accepted back press. A press within 500 ms of it is dropped.
     */
    private var lastClickTime = 0L

    // 是否首次seek
    private var firstSeek = true

    /**
     * Push type from the arguments, -1 when absent. initData resets it to -1 after the wish-list
     * jump has run.
     */
    private var pushType = -1
    private var forceOrder = false
    /**
     * Compared with false, so only the initial false value lets the feed-click sync run. It
     * becomes true after that single run.
     */
    private var hasSyncVideoData: Boolean? = false

    /**
     * Campaign click time from the launch bundle. It is saved to preferences on the first frame.
     */
    private var touFangClickTime: String = ""

    /**
     * Keys of the form "playId_order" for episodes whose recharge page was already opened. On the
     * first charge event for an episode the page opens and the key is stored. On the next event
     * for the same key the in-player charge mask is shown instead and the set is cleared, so the
     * two alternate.
     */
    private var autoShowChargePageSet = mutableSetOf<String>()

    /**
     * Keys "playId_order" of episodes already retried after a playback error. It is cleared on
     * entering a new drama and on each refresh success.
     */
    private var playErrorRetrySet = mutableSetOf<String>()

    val videoQuality = VideoQuality()

    private val onStartPlayProxy = OnStartPlayProxy()

    // 防重复点击地弹出选集弹窗
    private val svSelectDialogShow: UiUtil.SingleClick = UiUtil.SingleClick { showEpisodesDialog() }

    /**
     * Name of the last campaign event sent. Together with toufangStatus it decides what
     * toufangBack reports and whether exitTFGuide still shows.
     */
    private var toufangCurrent: String = ""
    private var toufangStatus: String = ""

    /**
     * Distinct list positions visited, ads excluded. When five different ones are collected, the
     * half-screen login opens and the set starts over.
     */
    private val loginCheckPositions = HashSet<Int>()
    /**
     * Re-entrancy guards for the start and pause callbacks. A nested call made while one is
     * running returns at once. onDestroy resets both.
     */
    private var isHandlingStartPlayEvent = false
    private var isHandlingPausePlayEvent = false
    private var toufangDialog: TouFangDialog? = null

    /**
     * 根据当前视频设置倍速相关按钮的显示状态
     * @param item 当前视频
     */
    private fun changeSpeedSetUIStatus(item: VodItem?) {
        // The fragment can receive this after detaching, and the host activity owns the buttons,
        // so both checks return early.
        if (!isAdded) {
            return
        }

        val activity =
            activity as? EpisodesSetPlayActivity ?: return
        // Items that are not ExternalVideoModel (ads, recommendation pages) always hide the speed
        // controls. For an ExternalVideoModel the sourceType test below replaces the canPlay
        // result, so only a sourceType of 2 hides them.
        val externalVideoModel =
            item as? ExternalVideoModel
        // 不可播放时隐藏倍速设置
        var hideSpeedSet = !(externalVideoModel != null && externalVideoModel.canPlay == 1)
        // 外部视频按 sourceType 决定是否隐藏
        if (externalVideoModel != null) {
            hideSpeedSet = externalVideoModel.sourceType == 2
        }
        activity.hideSpeedSet(hideSpeedSet)
        // Any open speed popup is closed on every page change, whatever the new state.
        activity.hideSpeedPop()
        activity.threePointBtn()?.visibility = if (hideSpeedSet) View.GONE else View.VISIBLE
    }

    /**
     * 同步当前剧的播放信息与分页数据，必要时移除中插广告并触发完播推荐
     */
    private fun aboutRecommend(isPlayNext: Boolean, item: VodItem?) {
        // Only VideoModel pages carry a drama. Ads and recommendation pages leave all the drama
        // state unchanged.
        if (item !is VideoModel) {
            return
        }
        item.collectionInfo?.playId?.toInt()?.let { currentPlayId = it }
        mViewModel?.currentPlayId = currentPlayId
        // Looks up the cached page data in playIdForPageData, keyed first by drama id and then by
        // the page that PageComputeHelper.getPage gives for the episode order. It becomes null
        // when that page has not been fetched.
        mViewModel?.currentPageData = mViewModel?.playIdForPageData?.get(currentPlayId)
            ?.get(item.collectionInfo?.order?.let { PageComputeHelper.getPage(it) })
        val type: Int? = mViewModel?.currentPageData?.fee_mode
        LOG.E("中插信息流广告_", " aboutRecommend 获取获取当前剧模式？ $type")
        LOG.E("中插信息流广告_", "当前是否是付费付费模式 ？ ${isFee()}")
        // A paid page (fee_mode 1) removes the inserted feed ads even when the drama did not
        // change.
        if (mViewModel?.currentPageData?.fee_mode == 1) {
            LOG.E("中插信息流广告_", "当前是付费模式，需要去去掉视频流中广告")
            removeInsertedMiddleAd()
        }
        // The count and the chooser's episodes follow the drama of every page selected, the first
        // drama's too (initView took its playId as prePlayId).
        mViewModel?.currentVideoCount = item.collectionInfo?.currentCount ?: 0
        mViewModel?.refreshDialogData()
        // A different playId from the last call is treated as entering a new drama. The immerse
        // state and error-retry set are reset once per drama.
        if (prePlayId != currentPlayId) {
            prePlayId = currentPlayId

            PlayImmerseLBlock.setImmerseState(false)
            playErrorRetrySet.clear()
            LOG.E("中插信息流广告_", "当前是否是付费付费模式 ？ ${isFee()}")
            if (isFee()) {
                LOG.E("中插信息流广告_", "当前是付费模式，需要去去掉视频流中广告")
                removeInsertedMiddleAd()
            }
            // The toast only shows when the user moved forward (position above the old one).
            // Swiping back into an earlier drama stays silent.
            if (isPlayNext && prePlayId != 0) {
                ToastUtil.centerShow("当前内容已播完,为你推荐下一个短剧")
            }
        }
        // 当前剧为最后播放的剧且离当前集数不超过5集时，触发完播推荐
        if (currentPlayId == mViewModel?.lastPlayId) {
            val collectionInfo = item.collectionInfo
            if (collectionInfo != null && abs(collectionInfo.order - collectionInfo.currentCount) <= 5) {
                mViewModel?.triggerEndRecommend(currentPlayId, currentVideoModel?.collectionInfo?.playName)
            }
        }
    }

    /**
     * 一键收藏
     */
    private fun autoCollect() {
        // Runs 500 ms later on the shared handler, so it acts on whatever block is current at that
        // moment. Dramas with sourceType 2 use the light manager instead of the child manager. An
        // already collected item is left alone. Otherwise it sends the collect request, informs
        // the mine module and updates the collect button.
        HandlerUtil.getCurrHandler().postDelayed({
            var data = videoSceneview?.pageView()?.currentChildManager
            if (videoSceneview?.pageView()?.curSourceType == 2) {
                data = videoSceneview?.pageView()?.curLightManager
            }
            //如果收藏过则不操作
            if (data?.getData(VideoModel::class.java)?.isCollected() == true) {
                return@postDelayed
            }
            data?.getPlayerViewModel()?.collect("", "$currentPlayId", null, data)
            data?.getData(VideoModel::class.java)?.let {
                mine().handleVideoCollect(1, it)
            }
            data?.getData(PlayCollectBlock::class.java)?.actionCollectClick()
        }, 500)

    }

    /**
     * 清除延迟消息
     */
    private fun clearMsg() {
        // Passing null to removeCallbacksAndMessages removes every pending callback and message on
        // that handler. That includes the untagged posts made here for delayed collect, finishPlay
        // and tracking, so the token calls before it add nothing beyond naming them.
        val handler = HandlerUtil.getCurrHandler()
        handler.removeCallbacksAndMessages(CLEAR_SCREEN)
        handler.removeCallbacksAndMessages(JUMP_TO_FIRST_PAGE)
        handler.removeCallbacksAndMessages(ADD_END_TO_DATA)
        handler.removeCallbacksAndMessages(ADD_FRONT_TO_DATA)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 完播页推荐短剧点击埋点
     */
    private fun clickRecommend(playId: Int, playName: String) {
        // Click tracking for the "watch now" button on the end-of-drama recommendation page. The
        // main drama fields come from the current page data, which may still be null.
        TrackUtils.track(
            mViewTrack, "click_wanbo_content", JSONObject().apply {
                putIfAbsent("page_type", "wanbo")
                putIfAbsent("page", "完播页")
                putIfAbsent("from_page_type", "duanju")
                putIfAbsent("from_page", "短剧页")
                putIfAbsent("position", "热门短剧推荐")
                putIfAbsent("duanju_name", playName)
                putIfAbsent("duanju_id", playId)
                putIfAbsent("main_duanju_name", mViewModel?.currentPageData?.name)
                putIfAbsent("main_duanju_id", mViewModel?.currentPageData?.id)
                putIfAbsent("content", "立即看剧")
            }
        )
    }


    /**
     * The first exit dialog in onBack's chain. It returns true only when the dialog is shown,
     * which stops the back handling. It is skipped when there is no current episode, when the
     * drama is already collected, when fewer than 30 seconds have passed since enterTime, or when
     * the daily limit of the dialog-optimisation test is used up.
     */
    private fun exitCollectGuide(): Boolean {
        val videoModel = currentVideoModel ?: return false
        if (videoModel.collect?.status == true) {
            return false
        }
        if (System.currentTimeMillis() - enterTime < 30 * 1000) {
            return false
        }
        //关闭弹窗优化   每天只能有一次 追剧弹窗
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true && DialogFrequencyController.canShowCollectGuideDialog().not()) {
            LOG.D("弹窗优化", "当天显示过追剧弹窗")
            return false
        }
        val popup = CollectGuideDialog(requireActivity())
        popup.setCancelable(false)
        popup.setListener(object : CollectGuideDialog.CollectGuideListener {
            override fun onCancelClick() {
                finishPlay()
                isDialogShowing = false
            }

            override fun onSureClick() {
                var block: Block? = videoSceneview?.pageView()?.currentChildManager

                if (videoSceneview?.pageView()?.curSourceType == 2) {
                    block = videoSceneview?.pageView()?.curLightManager
                }
                block?.getData(PlayCollectBlock::class.java)?.onClick()
                // The finish is delayed 50 ms after the collect click, so the click handler runs
                // before the activity finishes.
                HandlerUtil.getCurrHandler().postDelayed({
                    finishPlay()
                }, 50)
                isDialogShowing = false

            }
        })
        popup.show()
        isDialogShowing = true
        // The daily mark is set only under the optimisation test, matching the only case where the
        // limit is read.
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true) {
            //标记本日当前
            DialogFrequencyController.markCollectGuideDialogShown()
        }
        return true
    }


    /**
     * The second exit dialog. It is shown at most once per fragment and only when a recommendation
     * list has arrived. That list exists only after triggerExitRecommend was answered, which
     * initData gates by the seven-day gap or the daily limit, and which a later refresh success
     * also calls.
     */
    private fun exitRecommendDialog(): Boolean {
        if (exitRecommendShow) {
            return false
        }
        val list = exitRecommendList
        if (list.isNullOrEmpty()) {
            return false
        }
        val popup = ExitRecommendDialog(requireActivity(), list)
        popup.setCancelable(false)
        popup.setOnButtonClickListener(object : ExitRecommendDialog.OnButtonClickListener {
            override fun onRecommendClick(bean: PlayEndRecommendBean.RecommendBean) {
                isDialogShowing = false
                val id = bean.id?.toInt() ?: return
                // Switching from here starts a new stay, so enterTime is reset and the 30-second
                // rule of the collect guide counts again. The campaign flag is dropped because the
                // user left the campaign drama.
                enterTime = System.currentTimeMillis()
                isTF = false
                fromSceneMap["$id"] = "挽留弹窗推荐"
                switchPlay(id)
                onWindowClick("退出挽留弹窗", null, bean)
            }

            override fun onWatchKeepClick() {
                isDialogShowing = false
                onWindowClick("退出挽留弹窗", content = "继续观看")
            }

            override fun onCloseClick() {
                isDialogShowing = false
                onWindowClick("退出挽留弹窗", content = "关闭")
            }

            override fun onWatchMoreClick() {
                isDialogShowing = false
                //关闭当前内容播放
                videoSceneview?.pageView()?.controller()?.stopPlayback()
                // Outside campaign mode the main screen is moved to tab 1 before the player
                // closes. In campaign mode finishPlay itself changes the tab.
                if (!isTF) {
                    IMainProvider.insOrNull()?.changeTab(1, null)
                }
                HandlerUtil.getCurrHandler().post {
                    finishPlay()
                }
                onWindowClick("退出挽留弹窗", content = "看更多剧")
            }
        })
        // Marked before showing, so a second back press arriving while the dialog opens cannot
        // show it again.
        exitRecommendShow = true
        popup.show()
        isDialogShowing = true
        onWindowShow("退出挽留弹窗")
        //优化弹窗 记录展示时间
        val currentTime = System.currentTimeMillis()
        SPHelperTemp.getInstance().setLong(SP_KEY_EXIT_RECOMMEND_DIALOG_SHOW_TIME, currentTime)
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true) {
            //标记本日当前
            DialogFrequencyController.markExitRecommendDialogShown()
        }
        if (isDebug()) {
            LOG.I(TAG, "退出推荐弹窗 保存显示时间 $currentTime")
        }

        // After 300 ms, the first three items (index 0 to 2) are reported as exposed. The list is
        // read again at that time, so it reflects any newer result.
        HandlerUtil.getCurrHandler().postDelayed({
            exitRecommendList?.forEachIndexed { index, recommendBean ->
                if (index <= 2) {
                    onRecommendWindowContentEvent("get_window_content", recommendBean)
                }
            }
        }, 300)

        return true
    }

    /**
     * Entry tracking for the end-of-drama recommendation page, sent when that page is selected.
     */
    private fun exposeRecommend() {
        mViewTrack.run {
            val json = JSONObject()
            json.putIfAbsent("page_type", "wanbo")
            json.putIfAbsent("page", "完播页")
            json.putIfAbsent("from_page_type", "duanju")
            json.putIfAbsent("from_page", "短剧页")
            TrackUtils.track(this, "enter_wanbo_page", json)
        }
    }


    /**
     * The last exit dialog. It only appears in campaign mode and only once per fragment, because
     * isDialogTFShowing is never cleared. It is also skipped when the last campaign event was a
     * successful first frame.
     */
    private fun exitTFGuide(): Boolean {
        if (!isTF || isDialogTFShowing) {
            return false
        }
        if (TextUtils.equals(toufangCurrent, "task_toufang_fistframeplay") && TextUtils.equals(toufangStatus, "success")) {
            return false
        }
        val popup = TfGuideDialog(requireActivity())
        popup.setCancelable(false)
        popup.setListener(object : TfGuideDialog.TfGuideListener {
            override fun onCancelClick() {
                isDialogShowing = false
            }

            override fun onSureClick() {
                isDialogShowing = false
            }
        })
        popup.show()
        isDialogTFShowing = true
        isDialogShowing = true
        return true
    }


    /**
     * Closes the player. When the current adapter item is a playable ExternalVideoModel and the
     * page came from the feed, the item is handed to PlayProgressSync and the player is unbound,
     * so the feed can continue it. The adapter read is wrapped because the position may lie
     * outside the items.
     */
    private fun finishPlay() {
        // 获取当前播放的视频item
        var currentVideoItem = videoSceneview?.pageView()?.let { shortVideoView ->
            try {
                val currentPosition = shortVideoView.mViewPager.currentItem
                val currentItem = shortVideoView.mAdapter.items[currentPosition]
                currentItem as? ExternalVideoModel
            } catch (e: Exception) {
                null
            }
        }

        if (currentVideoItem != null && (currentVideoItem.canPlay != 1 || mViewModel?.isFromFeed() != true)) {
            currentVideoItem = null
        }

        if (currentVideoItem != null) {
            PlayProgressSync.setCurrentVideoItem(currentVideoItem)

            // Playback keeps running only when the drama is still the original one and the page
            // was opened by a click on the recommend tab of the feed. Any other case stops it
            // before the handover.
            if (currentPlayId != originalVideoId || !isJumpFromRecommendPage()) {
                videoSceneview?.pageView()?.controller()?.stopPlayback()
                LOG.E(TAG, "当前剧 已经 被切换了，需要 暂停当前视频，再返回信息流")
            }
            pauseTask()

            //解绑播放器
            videoSceneview?.pageView()?.controller()?.unbindPlayer()
        }

        // Campaign exits mark the campaign as handled and show tab 1 of the main screen.
        if (isTF) {
            NewUserTaskManager.setHasResolveTF(true)
            IMainProvider.insOrNull()?.changeTab(1, null)
        }
        PlayImmerseLBlock.setImmerseState(false)
        requireActivity().finish()
    }


    /**
     * Opens the web recharge page over the player. The episode's details are written to MMKV
     * storage beforehand, and the URL is built from the H5 host. A successful payment sets
     * justPaid, so the next start shows the "unlocked" toast. Errors are reported, with "9999"
     * used when no code is given.
     */
    private fun doRecharge(videoModel: ExternalVideoModel) {
        //充值弹窗 标记 当前剧集已显示
        autoShowChargePageSet.add("${videoModel.collectionInfo?.playId}_${videoModel.collectionInfo?.order}")

        val param = JSONObject()
        param.put("duanju_id", videoModel.collectionInfo?.playId ?: "")
        param.put("duanju_name", videoModel.collectionInfo?.playName ?: "")
        param.put("juji_id", videoModel.juJiId?.toString() ?: "")
        param.put("juji_name", videoModel.collectionInfo?.order?.toString() ?: "")
        param.put("price", videoModel.price.toString())
        param.put("black_vip_type", mViewModel?.currentPageData?.black_vip_type ?: 2)
        MMKV.mmkvWithID("bridgeStorage").encode("episode_data", param.toString())
        val url = http().getHostPath(IHttp.Host.H5) + "/yimi-playlet/yimi/recharge-pop.html"

        val params = LinkedHashMap<String, String>()
        params["backgroundTransparent"] = "1"
        ZYPayUtil.pay(requireActivity(), url, params, object : ZYPayListener {
            override fun onSucceed(platformMedia: ZYPlatformMedia?, chargeType: String?) {
                LOG.E(TAG, "ZYPayListener#onSucceed chargeType =$chargeType")
                mViewModel?.justPaid = true
            }

            override fun onError(platformMedia: ZYPlatformMedia?, code: String?, msg: String?) {
                LOG.E(TAG, "ZYPayListener#onError code =$code msg =$msg")
                PlayRechargeErrorTech(code ?: "9999", msg ?: "").report()
            }

            override fun onAutoBuyClick(isAutoBuy: Boolean) {

            }

            override fun onBuyBookSucceed(bookId: String?) {
            }

        })
        isGotoPay = true
    }


    /**
     * Handles the result of a page request. A refresh success positions the pager and may start
     * playback. A load-more success only decides whether more data can follow. Errors change the
     * error and offline views based on their code.
     */
    private fun onRequestEvent(requestEvent: RequestEvent) {
        when (requestEvent) {
            is RequestEvent.Success -> {
                if (requestEvent.isRefresh) {
                    playErrorRetrySet.clear()
                    val viewModel = mViewModel
                    if (viewModel != null && viewModel.firstLoad) {
                        viewModel.firstLoad = false
                        // currentVideoSort is 1-based, and this maps it to an index within one
                        // page. With sort 35 and the page size of 30, the index is (35 - 1) % 30 =
                        // 4.
                        videoSceneview?.pageView()
                            ?.swipeToSpecifiedVideo(
                                (currentVideoSort - 1) % getPageSize(),
                                false
                            )
                    } else {
                        // Later refreshes (after a drama switch or a record lookup) find the
                        // adapter position of currentVideoSort and fall back to 0 when there is no
                        // view model.
                        val position = mViewModel?.getPositionByOrder(
                            currentPlayId.toString(),
                            currentVideoSort
                        ) ?: 0
                        // The swipe is posted, so it runs after this observer returns and not
                        // inside it.
                        HandlerUtil.getCurrHandler().post {
                            videoSceneview?.pageView()?.swipeToSpecifiedVideo(position, false)
                            if (isManualStart) {
                                isManualStart = false
                                HandlerUtil.getCurrHandler().postDelayed({
                                    videoSceneview?.pageView()?.let {
                                        val player = it.player
                                        if (player?.isPlaying() != true) {
                                            it.startPlayback()
                                        }
                                    }
                                }, 100L)
                            }
                        }
                        // Every refresh after the first also asks for the exit recommendation of
                        // the current drama, with no time or daily gating.
                        mViewModel?.triggerExitRecommend(currentPlayId)
                    }
                    if (!requestEvent.hasNext) {
                        videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
                    }
                    if (isTF) {
                        autoCollect()
                    }
                } else {
                    // A load-more success stops further loading once videoCount equals the order
                    // of the last VideoModel in the data source.
                    val currentCount = videoCount
                    val collectionInfoTotalCount =
                        (mViewModel?.dataSource?.value?.last() as? VideoModel)?.collectionInfo?.order
                    if (currentCount == collectionInfoTotalCount) {
                        videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
                    }
                }
            }

            is RequestEvent.Error -> {
                LOG.E("dialog", "load error ")
                toufangStartErr("load error code:" + requestEvent.code)
                // Only when the error view is already visible is its text changed and its icon
                // hidden. Otherwise the code changes nothing on screen.
                if (requestEvent.code == 10001) {
                    val view = mRootView?.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.errorView)
                    val errorText =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_desc)
                    val errorIcon =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_icon)
                    if (view != null && view.isVisible) {
                        errorIcon?.gone()
                        errorText?.text = "视频不存在了"
                    }
                } else if (requestEvent.isRefresh && requestEvent.code == 1001005) {
                    mRootView?.let {
                        val layoutOffline =
                            it.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.layout_offline)
                        if (layoutOffline != null) {
                            layoutOffline.visibility = View.VISIBLE
                            layoutOffline.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.tv_find_short_play)
                                ?.setOnClickListener { v: View? ->
                                    val provider = IMainProvider.insOrNull()
                                    provider?.goFeature(requireActivity())
                                    finishPlay()
                                }
                        }
                    }
                } else if (requestEvent.code == 1001006) {
                    ToastUtil.centerShow("该资源不存在，看看别的吧")
                    val view = mRootView?.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.errorView)
                    val errorText =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_desc)
                    val errorIcon =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_icon)
                    if (view != null && view.isVisible) {
                        errorIcon?.gone()
                        errorText?.text = "该资源不存在，看看别的吧"
                    }
                }
            }

            else -> {}
        }
    }

    private fun onDialogShowingChanged(showing: Boolean) {
        isDialogShowing = showing
    }

    /**
     * Answer to the watch-record request. Unless order is forced, the episode only moves forward.
     * With current 3 and record 7 it becomes 7. With current 7 and record 3 it stays 7, yet the
     * handed-in progress is still zeroed because the numbers differed. A request for the resulting
     * page is always sent.
     */
    private fun onSortRequested(sort: Int) {
        if (!forceOrder) {
            if (currentVideoSort != sort) {
                currentVideoSort = Math.max(currentVideoSort, sort)
                setVideoProgress(0)
            }
        }
        startRequest()
    }

    /**
     * The chooser reports the picked episode. Re-picking the current one does nothing.
     */
    private fun onCurrentSortSelected(sort: Int) {
        if (sort != currentVideoSort) {
            gotoOrder(sort)
        }
    }

    private fun onSelectDialogToggled(show: Boolean) {
        if (show) {
            svSelectDialogShow(view)
        } else {
            if (isPlaying()) {
                clearScreenCount()
            }
        }
    }

    /**
     * Forced order skips the watch record and loads the requested episode. Otherwise the record
     * decides the episode through onSortRequested.
     */
    private fun getSdkSeriesData() {
        if (forceOrder) {
            startRequest()
        } else {
            requestRecord()
        }
    }

    /**
     * Jumps to an episode number. If it is already loaded at another position, the pager swipes
     * there. If it is not loaded and not beyond the drama's currentCount, the page holding it is
     * requested. An episode already at the current position, or beyond currentCount, does nothing.
     */
    private fun gotoOrder(order: Int) {
        val position =
            mViewModel?.getPositionByOrder(currentPlayId.toString(), order) ?: -1
        if (position >= 0 && position != currentPosition) {
            mViewModel?.updateCurrentOrder(order)
            // 网络缓存有，直接通过场景播放那个集
            videoSceneview?.pageView()
                ?.swipeToSpecifiedVideo(position, false)
        } else if (position < 0) {
            // 如果剧集显示到不存在的地方，请求这个剧
            currentVideoModel?.let {
                val collectionInfo = it.collectionInfo
                if (collectionInfo != null && order <= collectionInfo.currentCount) {
                    setCurrentVideoSort(order)
                    startRequest()
                }
            }
        }
    }

    private fun onCurrentRecommendChanged(data: PlayEndRecommendBean) {
        mViewModel?.currentRecommendDataObserve?.onChanged(data)
    }

    /**
     * Stores the list for exitRecommendDialog and starts loading its covers, so the dialog can
     * show images at once.
     */
    private fun onExitRecommendLoaded(data: PlayEndRecommendBean) {
        exitRecommendList = data.list
        this.preloadCover()
    }

    /**
     * Click on a recommended drama on the end page. The drama is switched to episode 1, and the
     * recommendation LiveData is cleared so the same bean does not fire again.
     */
    private fun onRecommendClicked(data: PlayEndRecommendBean.RecommendBean) {
        val playId = data.id?.toInt()
        if (playId != null) {
            getCurrentVideoSort()
            data.name?.let {
                clickRecommend(
                    playId,
                    it
                )
            }
            this.switchPlay(playId)
            mViewModel?.currentRecommendData?.value = null
        }
    }

    private fun onNextVideoRequested(request: Boolean) {
        videoSceneview?.pageView()?.swipeToNextVideo()
    }

    /**
     * See autoShowChargePageSet for how the mask and the recharge page alternate for one episode.
     */
    private fun onChargeModelReady(model: ExternalVideoModel) {
        if (!showChargeMask(model)) {
            doRecharge(model)
        }
    }

    /**
     * Passes the unlock data as an event to the block of the current page.
     */
    private fun onUnlockPageData(bean: VirtualAccountBean?) {
        videoSceneview?.pageView()?.currentChildManager?.putData(
            "event_show_unlock_page",
            bean
        )
    }

    private fun onRechargeRequested(recharge: Boolean) {
        this.currentVideoModel?.let {
           this.doRecharge(it)
        }
    }


    /**
     * 选集页面 点击标题跳转到短剧正常详情页
     */
    private fun onChooseEpisodesTitleClick(shouldOpen: Boolean?) {
        // Opens the normal drama detail page from the chooser's title. If no page has been
        // selected yet, the first VideoModel at or after the current pager item is used. Nothing
        // happens unless the model is an ExternalVideoModel, and missing fields are replaced by
        // empty text, episode 1 and count 0.
        FeatureLog.Optimization306.logD("注册监听完成 mViewModel?.chooseEpisodesTitleClick?.observe(this) , it值${shouldOpen}")
        var videoModel: VideoModel? = currentVideoModel

        if (videoModel == null) {
            FeatureLog.Optimization306.logD("currentVideoModel 为空")
            videoModel = firstInflateVideoModel()
            if (videoModel == null) {
                FeatureLog.Optimization306.logD("firstInflateVideoModel() 为空")
                return
            }
        }

        if (videoModel !is ExternalVideoModel) {
            FeatureLog.Optimization306.logD("it !is ExternalVideoModel")
            return
        }
        ShortPlayDetailActivity.gotoShortPlayDetailPage(
            videoModel.collectionInfo?.playId ?: "",
            videoModel.collectionInfo?.playName ?: "",
            videoModel.juJiId ?: "",
            videoModel.juJiName ?: "",
            videoModel.collectionInfo?.order ?: 1,
            videoModel.collectionInfo?.currentCount ?: 0,
            videoModel.desc ?: "",
            videoModel.collectionInfo?.cover ?: ""
        )
    }


    /**
     * Each index is an adapter position whose play URL is refreshed in place.
     */
    private fun onVideoIndexesUpdated(indexes: ArrayList<Int>?) {
        indexes?.forEach {
            videoSceneview?.pageView()?.updateUrl(it)
        }
    }

    /**
     * A null fee model is ignored. Free dramas get the bottom banner, and paid ones have both
     * pending and shown middle ads removed.
     */
    private fun onFeeModelChanged(feeModel: Int?) {
        feeModel?.let {
            adMiddleFeedViewModel.feeModel = it
            currentFeeModel = it
            LOG.E("播放器底通广告_", "当前是否为付费剧 ？${isFee()}")
            if (!isFee()) {
                //底部banner广告
                initBottomBanner()
            } else {
                //移除正在请求及已展示的广告
                removeInsertedMiddleAd()
            }
        }
    }

    /**
     * Stores the VIP state at view creation. syncIfNeed compares it with the live value to detect
     * a purchase made elsewhere.
     */
    private fun initUserStatus() {
        isLogin = account().isLogin
        val vip = account().getPrivilegeInfo()
        isVip = vip?.isVip() == true
    }

    /**
     * Becoming visible cancels the pending clear-screen message. Hiding calls clearScreenCount.
     */
    private fun onScreenVisibleChanged(isVisible: Boolean) {
        if (isVisible) {
            HandlerUtil.getCurrHandler().removeCallbacksAndMessages("clear")
        } else {
            clearScreenCount()
        }
    }

    /**
     * True only for a feed click whose saved tabs point at the recommend page.
     */
    private fun isJumpFromRecommendPage(): Boolean {
        return jumpType == "FEED_CLICK" && isLastRecommendFragment()
    }

    /**
     * 上一个fragment是否是推荐页
     */
    private fun isLastRecommendFragment(): Boolean {
        // Reads tab positions saved by other screens. It counts as the recommend page only when
        // the main tab is 0 and the inner play/collect tab is 1. Both default to 0 when nothing is
        // saved.
        var isRecommend = false
        val mainTabPos = PageRecordSp.getInt("MAIN_ACTIVITY_TAB_POS", 0)
        LOG.D("hycoon", "mainTab pos:" + mainTabPos)
        if (mainTabPos == 0) {
            val playTabPos = PageRecordSp.getInt("PLAY_COLLECT_TAB_FRAGMENT_TAB_POS", 0)
            LOG.D("hycoon", "playTabPos pos:" + playTabPos)
            if (playTabPos == 1) {
                isRecommend = true
            }
        }
        return isRecommend
    }

    private fun login() {
        val service = IMainProvider.insOrNull()
        service?.showHalfLoginDialog()
    }

    /**
     * Posted to the handler, so the event picks up currentVideoModel as it is when it runs.
     */
    private fun onRecommendWindowContentEvent(
        eventName: String,
        recommendBean: PlayEndRecommendBean.RecommendBean
    ) {
        HandlerUtil.getCurrHandler().post {
            val properties = JSONObject()
            currentVideoModel?.let {
                properties.putIfAbsent("main_juji_name", it.collectionInfo?.order?.toString())
                properties.putIfAbsent("main_juji_id", it.juJiId)
                properties.putIfAbsent("main_duanju_id", it.collectionInfo?.playId)
                properties.putIfAbsent("main_duanju_name", it.collectionInfo?.playName)
            }
            properties.putIfAbsent("duanju_name", recommendBean.name)
            properties.putIfAbsent("duanju_id", recommendBean.id.toString())
            properties.putIfAbsent("request_id", recommendBean.chainId)
            properties.putIfAbsent("window_name", "退出挽留弹窗")
            TrackUtils.track(mViewTrack, eventName, properties)
        }
    }

    /**
     * 弹窗点击埋点
     */
    private fun onWindowClick(
        windowName: String,
        content: String? = null,
        bean: PlayEndRecommendBean.RecommendBean? = null
    ) {
        // Sends the "click_window" event. The recommended drama's fields are added only inside the
        // currentVideoModel block, so without a current episode they are left out even when a bean
        // is given.
        HandlerUtil.getCurrHandler().post {
            val properties = JSONObject()
            currentVideoModel?.let {
                properties.putIfAbsent("main_juji_name", it.collectionInfo?.order?.toString())
                properties.putIfAbsent("main_juji_id", it.juJiId)
                properties.putIfAbsent("main_duanju_id", it.collectionInfo?.playId)
                properties.putIfAbsent("main_duanju_name", it.collectionInfo?.playName)
                bean?.let { recommendBean ->
                    properties.putIfAbsent("duanju_name", recommendBean.name)
                    properties.putIfAbsent("duanju_id", recommendBean.id)
                    properties.putIfAbsent("request_id", recommendBean.chainId)
                }
            }
            properties.putIfAbsent("window_name", windowName)
            content?.let {
                properties.putIfAbsent("content", it)
            }
            TrackUtils.track(mViewTrack, "click_window", properties)
        }
    }

    /**
     * 弹窗出现埋点
     */
    private fun onWindowShow(
        windowName: String
    ) {
        // Sends the "pop_window" event, with the current episode's fields when one exists.
        HandlerUtil.getCurrHandler().post {
            val properties = JSONObject()
            currentVideoModel?.run {
                properties.putIfAbsent("juji_name", collectionInfo?.order?.toString())
                properties.putIfAbsent("juji_id", juJiId)
                properties.putIfAbsent("duanju_id", collectionInfo?.playId)
                properties.putIfAbsent("duanju_name", collectionInfo?.playName)
            }
            properties.putIfAbsent("window_name", windowName)
            TrackUtils.track(mViewTrack, "pop_window", properties)
        }
    }

    private fun preloadCover() {
        // Runs on the IO dispatcher inside lifecycleScope, so leaving the view lifecycle cancels
        // it. Attachment is checked again before each image, because the activity can go away
        // during the loop.
        lifecycleScope.launch(Dispatchers.IO) {
            exitRecommendList?.forEach {
                if (this@EpisodesDetailsFeedFragment.isAdded && this@EpisodesDetailsFeedFragment.activity != null) {
                    ZYImageLoader.preloadRoundImage(
                        this@EpisodesDetailsFeedFragment.activity!!,
                        it.coverUrl,
                        getDp(8).toInt()
                    )
                }

            }
        }
    }

    /**
     * Only error codes in errorCodeSet, on a playable episode that has a URL, lead to a retry.
     * Each episode is refetched once. When more than two episodes have been retried, the whole
     * page of the current sort is refreshed instead. For example, errors on episodes 4, 5 and 6
     * refetch each one. A fourth error then refreshes the page, and repeats that on every later
     * error until the set is cleared.
     */
    private fun processPlayErrorIfNeed(errorCode: Int) {
        if (!errorCodeSet.contains(errorCode)) return
        currentVideoModel?.let {
            if (it.canPlay == 1 && !TextUtils.isEmpty(it.url)) {
                //服务端有视频url，则按集重试，重试过的集数过多时调用refreshByPage刷新当前页
                if (playErrorRetrySet.size > 2) {
                    val page = PageComputeHelper.getPage(getCurrentVideoSort())
                    mViewModel?.refreshByPage(page)
                    return
                }
                if (!playErrorRetrySet.contains("${it.collectionInfo?.playId}_${it.collectionInfo?.order}")) {
                     it.collectionInfo?.order?.let { order ->
                         mViewModel?.refreshEpisodesByOrder(currentPlayId.toString(), arrayListOf(order))
                     }
                    playErrorRetrySet.add("${it.collectionInfo?.playId}_${it.collectionInfo?.order}")
                }
            }
        }
    }
    /**
     * Stores the last watched drama id and episode order in preferences, on each start, pause and
     * stop.
     */
    private fun recordCollection(item: VideoModel?) {
        item?.collectionInfo?.playId?.let {
            SPHelperTemp.getInstance().setString("LATEST_WATCH_COLLECTION_CODE", it)
        }
        item?.collectionInfo?.let {
            SPHelperTemp.getInstance()
                .setInt(
                    "LATEST_WATCH_COLLECTION_SORT",
                    it.order
                )
        }
    }
    /**
     * Its answer comes back through playRecordOrder to onSortRequested.
     */
    private fun requestRecord() {
        mViewModel?.getPlayRecord(currentPlayId, currentVideoSort)
    }
    /**
     * Campaign mode only: reports the start-play and get-play steps as successful. touFangEvent
     * records the last of them as the current step.
     */
    private fun setTouFangData(videoModel: VideoModel?){
        if (!isTF) {
            return
        }
        touFangEvent("task_toufang_startplay","success")
        touFangEvent("task_toufang_getplay","success")
    }

    private fun setVideoProgress(progress: Long) {
        videoProgress = progress
    }

    /**
     * True when this episode's recharge page was already opened once. In that case the block
     * receives the charge-page event and the set is cleared, even when there is no current block.
     */
    private fun showChargeMask(videoModel: ExternalVideoModel): Boolean {
        if (autoShowChargePageSet.contains("${videoModel.collectionInfo?.playId}_${videoModel.collectionInfo?.order}")) {
            videoSceneview?.pageView()?.currentChildManager?.let {
                it.putData("event_show_charge_page", true)
                autoShowChargePageSet.clear()
            }
            return true
        }
        return false
    }
    /**
     * 展示选集弹窗
     */
    private fun showEpisodesDialog() {
        // The chooser needs the current page's data. Without it the call is dropped, and a later
        // toggle must open the dialog.
        val seriesData = mViewModel?.currentPageData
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
        // Opens the other chooser dialog with selection options for this view model.
        ShortVideoSelectionDialogFragment.newInstanceAndShow(
            this,
            SelectionUIOptions(
                EpisodesDetailsFeedViewModel::class.java, false, true
            )

        )
        isDialogShowing = true
    }

    /**
     * Cancels a pending clear-screen message and asks the page items to show their overlay again.
     */
    private fun showScreenInfo() {
        HandlerUtil.getCurrHandler().removeCallbacksAndMessages("clear")
        videoSceneview?.pageView()?.putItemData("clear_screen", false)
    }

    /**
     * Shown by handleNewIntent when a campaign launch names another drama. Confirming enters
     * campaign mode, records the click time, reports the open step and switches. The ids and the
     * episode name come as strings and are converted with toInt, and the episode defaults to "1".
     */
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
                if (!TextUtils.isEmpty(playId)) {
                    isTF = true
                    touFangClickTime = bundle.getString("EXTRA_TOUFANGCLICKTIME", "0")
                    touFangEvent("task_toufang_openplay", "success")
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
        touFangPop("pop_window", bundle)
    }

    /**
     * Requests the page that holds currentVideoSort, from its start index to start + 29, and
     * updates the view model's current order first. The result arrives as a loadMoreEvent refresh.
     */
    private fun startRequest() {
        mViewModel?.updateCurrentOrder(currentVideoSort)
        val start = PageComputeHelper.getPageStartIndex(currentVideoSort)
        mViewModel?.requestPlayVideos(
            currentPlayId, start, start + 29, "scene_refresh"
        )
    }

    /**
     * Resets the immersive state and switches drama. Forced order loads the given episode
     * directly, otherwise the watch record picks it. The episode defaults to 1.
     */
    private fun switchPlay(newPlayId: Int, videoSort: Int = 1, forceOrder: Boolean = false) {
        LOG.D("EpisodesDetailsFeedFragment", "switchPlay")
        if (currentVideoSort == videoSort) {
            isManualStart = true
        }
        PlayImmerseLBlock.setImmerseState(false)
        currentVideoSort = videoSort
        currentPlayId = newPlayId
        if (forceOrder) {
            startRequest()
        } else {
            requestRecord()
        }
    }

    /**
     * Called on every resume: syncs handed-over progress, then reloads the current page when VIP
     * status changed since it was last seen (for example after paying), and finally clears
     * isGotoPay.
     */
    private fun syncIfNeed() {
        syncVideoData()
        if (isVip != (getPrivilegeInfo(account())?.isVip == true)) {
            isVip = getPrivilegeInfo(account())?.isVip == true
            startRequest()
        }
        isGotoPay = false
    }

    private fun syncVideoData() {
        // The pending item is put there by the other screen before it opens this page.
        // initPendingData runs even when there is none.
        val pendingVideoItem = PlayProgressSync.pendingVideoItem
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
        // A mini-window entry resyncs on every resume. A feed click from the feed syncs once: it
        // replays a start with the pending progress and duration, then marks the sync as done.
        if ("WINDOW_CLICK" == jumpType) {
            FeatureLog.MiniWin.logI("-->JUMP_FORM_MIN_WINDOW_CLICK")
            syncVideoDataOtherAction(pendingVideoItem)
        } else if (mViewModel?.isFromFeed() == true && "FEED_CLICK" == jumpType) {
            FeatureLog.MiniWin.logI("-->JUMP_FORM_FEED_CLICK")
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

    /**
     * Makes the handed-over item the current one: the first-frame bookkeeping runs, the episode
     * number is taken from it, and the quality helper is told with position 0. The cast expects an
     * ExternalVideoModel.
     */
    private fun syncVideoDataOtherAction(pendingVideoItem: VideoModel) {
        onFirstFramePrepare(pendingVideoItem)
        currentVideoModel = pendingVideoItem as ExternalVideoModel?
        currentVideoSort = currentVideoModel?.collectionInfo?.order ?: currentVideoSort
        videoQuality.onPageSelected(pendingVideoItem, 0)
    }

    /**
     * Nothing is recorded or sent when the campaign tracker is not available. When it is, current
     * step and status are updated before sending, and exitTFGuide and toufangBack depend on them.
     */
    private fun touFangEvent(eventName: String, reqResult: String, errMsg: String = "") {
        val tracker = IHoistProvider.insOrNull()
        if (tracker != null) {
            setToufangCurrent(eventName)
            setToufangStatus(reqResult)
            tracker.sendEvent(eventName, reqResult, errMsg)
        }
    }

    /**
     * Tracks the campaign confirmation dialog, with the drama fields taken from the launch bundle
     * and defaults for missing ones.
     */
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


    /**
     * Sent when the page is destroyed in campaign mode, naming the step the user left at. After a
     * successful start-play or get-play it reports a first-frame failure. After a failed one, or
     * right after open-play, it reports a start-play failure. After a first-frame event nothing is
     * sent.
     */
    private fun toufangBack() {
        if (!isTF) {
            return
        }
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

    /**
     * Tracks a click on player content, with the current episode's fields when present.
     */
    fun trackPlayContentClick(position: String, content: String) {
        TrackUtils.track(mViewTrack, "click_play_content", JSONObject().apply {
            currentVideoModel?.apply {
                putIfAbsent("juji_name", collectionInfo?.order?.toString())
                putIfAbsent("juji_id", juJiId?.toString())
                putIfAbsent("duanju_id", collectionInfo?.playId)
                putIfAbsent("duanju_name", collectionInfo?.playName)
            }
            putIfAbsent("position", position)
            putIfAbsent("content", content)
        })
    }

    /**
     * Tracks entry to the page. The request id is attached only for the two recommend-page sources
     * that carry one.
     */
    override fun trackShow() {
        TrackUtils.track(mViewTrack, "enter_play_page", JSONObject().apply {
            (currentPlayVideoData as? ExternalVideoModel)?.apply {
                putIfAbsent("juji_name", collectionInfo?.order?.toString())
                putIfAbsent("juji_id", juJiId?.toString())
                putIfAbsent("duanju_id", collectionInfo?.playId)
                putIfAbsent("duanju_name", collectionInfo?.playName)
                putIfAbsent("accessplay_source", fromScene)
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
        // Loads the page before the current one when the user is within the first four orders of a
        // page (order - start at most 3), when that page is not page 1, and when it is not cached
        // yet. An order of 0 or below, or a missing order, does nothing.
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
        if (order - start <= 3) {
            val beforePage = PageComputeHelper.getPage(start - 1)
            if (mViewModel?.playIdForPageData?.get(currentPlayId)?.containsKey(beforePage) == false) {
                mViewModel?.loadBefore()
            }
        }
    }


    /**
     * Continues from the mini window. If its item is the current episode, a listener is attached
     * that seeks on start, but only when a mini-window progress was stored. Otherwise the pager
     * swipes to the item with the same vid, and nothing happens when the data source does not
     * contain it.
     */
    fun actContinueByMiniWin(videoModel: VideoModel?) {
        if (null == videoModel) {
            MiniWin.logW("小窗没有提供有效的 视频 model , 无法续播")
            return
        }
        // 如果与 cur 一致 , 试图 resume
        currentVideoModel?.let { cur ->
            if (cur.vid == videoModel.vid) {
                VideoExtraKey.getMiniWinWatchProcess(cur)?.let {
                    videoView()?.let { playerView ->
                        if (cur is VideoModel) {
                            MiniWin.logD("直接在resume 绑定了监听 , 起播时候触发 seek 动做")
                            MiniWin.actContinueByMiniWin(WeakReference(playerView), WeakReference(cur))
                        }
                    }

                }
                return
            }
        }

        (mViewModel?.dataSource?.value?.indexOfFirst {
            it is VideoModel && it.vid == videoModel.vid
        })?.takeIf { it >= 0 }.let {
            if (null == it) {
                MiniWin.logW("根据当前 vid 没有找到目标视频 , 无法续播")
            } else {
                videoSceneview?.pageView()?.swipeToSpecifiedVideo(it)
            }
        }
    }


    /**
     * Counts distinct real pages visited. Revisiting a position adds nothing, and ad pages are
     * skipped.
     */
    fun checkShowHalfLogin(position: Int) {
        val item = videoSceneview?.pageView()?.getDataByPosition(position)
        if (item == null || item is AdMiddleFeedData) {
            return
        }
        loginCheckPositions.add(position)
        if (loginCheckPositions.size >= 5) {
            login()
            loginCheckPositions.clear()
        }
    }

    val originalId: Int
        get() = originalVideoId

    override fun failResult() {
        super.failResult()
    }

    /**
     * Returns the first VideoModel in the data source whose drama id equals theaterId, or null
     * when there is none. Only curVid (checked for empty) and theaterId affect the result.
     */
    fun getFirstTheaterVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val list = mViewModel?.dataSource?.value ?: emptyList()
        val first = list.foldIndexed<VodItem, Pair<VodItem, Int>?>(null) { index, previous, current ->
            previous ?: if (current is VideoModel) {
                val wantTheater = (theaterId == current.collectionInfo?.playId)
                if (wantTheater) {
                    previous ?: Pair(current, index)
                } else {
                    previous
                }
            } else {
                previous
            }
        }
        if (null == first) {
            MiniWin.logE("getFirstTheaterVideoModel -> 异常 , 预计不会出现")
            return null
        }
        return first.first as VideoModel
    }

    /**
     * Walks from the end of the data source, collects up to five VideoModels and returns the last
     * one collected. For example, when the tail is v6 to v10, the list becomes v10, v9, v8, v7, v6
     * and v6 is returned. With fewer than five models the earliest one is returned.
     */
    fun getLastCacheVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val list = ArrayList<VodItem>()
        val sourceAll = mViewModel?.dataSource?.value ?: emptyList()
        MiniWin.logI("数据源内的数据量 ${sourceAll.size}")
        for (i in sourceAll.size - 1 downTo 0) {
            if (list.size >= 5) {
                break
            }
            val wantItem = sourceAll.getOrNull(i)
            if (wantItem is VideoModel) {
                list.add(wantItem)
            }
        }
        return list.lastOrNull() as? VideoModel
    }

    /**
     * Finds the item the mini window should play after curVid, and makes sure enough items follow
     * it. The data source is scanned past the current vid. The first candidate is any item of
     * another drama, or an episode of the same drama with a higher order that is not flagged
     * isDouYinVideo. From the candidate on, every VideoModel is counted per drama, and the scan
     * stops once more than five are counted.
     */
    fun getNextVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val map = LinkedHashMap<String, NextVideoObj>()
        val list = mViewModel?.dataSource?.value ?: emptyList()
        var curIndex: Int? = null // 找到当前播放器对应的 index
        var result: Pair<VodItem, Int>? = null // 返回
        var count = 0 // 可用的数量
        loop@ for ((index, value) in list.withIndex()) {
            if (value !is VideoModel) {
                continue@loop
            } else {
                if (null == curIndex) {
                    if (curVid == value.vid) {
                        curIndex = index
                    }
                    continue@loop
                } else {
                    val playId = value.collectionInfo?.playId
                    if (playId.isNullOrEmpty()) continue@loop
                    val order = value.collectionInfo?.order ?: 0
                    // Same-drama items that come before the candidate hit continue, so they are
                    // neither taken nor counted.
                    result = if (null == result) {
                        if (playId == theaterId) {
                            // 同一部剧只取当前集之后的视频
                            if (order <= curOrder || value.isDouYinVideo) {
                                continue@loop
                            } else {
                                Pair(value, index)
                            }
                        } else {
                            Pair(value, index)
                        }
                    } else {
                        result
                    }
                    var playStats = map[playId]
                    if (null == playStats) {
                        playStats = NextVideoObj()
                        map[playId] = playStats
                    }
                    playStats.count++
                    playStats.videoModel = value
                    map[playId] = playStats
                    count = map.values.fold(0) { total, nextVideoObj ->
                        total + nextVideoObj.count
                    }
                    if (count > 5) {
                        break@loop
                    }
                }
            }
        }
        if (null == result) {
            MiniWin.logE("getNextVideoModel -> 异常 , 已知在播放器 Activity 资源被回收后会触发 . ")
            return null
        }
        MiniWin.logI("可用视频数据统计如下(不要求完整统计) : $map")
        // With more than five items ahead, no loading is needed. When the candidate belongs to
        // another drama, every episode of the current drama is removed from the data source and
        // its page map is reset, so that drama is dropped from the list.
        if (count > 5) {
            MiniWin.logI("可用数据还足够多 , 不用加载更多")
            val playId = ((result.first) as? VideoModel)?.collectionInfo?.playId ?: ""
            val key = theaterId.toIntOrNull()
            // 重新修改数据源
            if (null != key && playId.isNotEmpty() && playId != theaterId) {
                mViewModel?.playIdForPageData?.put(key, HashMap())
                val sourceAll = mViewModel?.dataSource?.value
                // 此时找到当前剧的所有集 , 全部丢进垃圾桶
                if (null != sourceAll) {
                    val newList: List<VodItem> = sourceAll.filter {
                        !(it is VideoModel && it.collectionInfo?.playId == theaterId)
                    }
                    mViewModel?.dataSourceSync(newList)
                }
            }
            return result.first as? VideoModel
        }
        // With five or fewer ahead, the last drama counted decides: when its last seen order is at
        // least its currentCount, a recommendation is requested for it, otherwise more episodes
        // are loaded. The local videoCount and curOrder here shadow the parameters.
        val lastEntry = map.entries.lastOrNull()
        val lastPlayId = lastEntry?.key?.toIntOrNull()
        if (null == lastPlayId) {
            MiniWin.logE(
                "剧 ID 获取失败 , 导致无法加载更多" + " key=${lastEntry?.key} val=${lastEntry?.value}"
            )
            return result.first as? VideoModel
        }
        val last = lastEntry?.value?.videoModel
        val cInfo = last?.collectionInfo
        if (null == last || null == cInfo) {
            MiniWin.logE("无效的剧信息 (entry.value.videoModel?.collectionInfo) , 退出加载更多逻辑")
            return result.first as? VideoModel
        }
        val videoCount = cInfo.currentCount
        val curOrder = cInfo.order
        if (lastEntry?.key != theaterId) {
            MiniWin.logE("当前正播放的视频 与 缓存最后一个视频不是同一部剧 , 暂不处理")
        }
        if (videoCount <= curOrder) {
            MiniWin.logD("触发了加载下一部推荐剧")
            miniWinRecommend(lastPlayId, cInfo.playName)
        } else {
            MiniWin.logD("触发了加载更多")
            mViewModel?.loadMoreByMiniWin(lastPlayId, curOrder, videoCount)
        }
        return result?.first as? VideoModel
    }

    /**
     * Builds a debug string: item counts per drama in data source order, then the loaded page
     * numbers for each drama id, sorted.
     */
    fun getDataInfo(): String {
        val keyCountVideoMap = LinkedHashMap<String, NextVideoObj>()
        val list = mViewModel?.dataSource?.value ?: emptyList()
        list.forEach { item ->
            if (item is VideoModel) {
                val collection = item.collectionInfo ?: return@forEach
                val key = "${collection.playId}__${collection.playName}__${collection.currentCount}"
                val nextVideoObj: NextVideoObj = keyCountVideoMap[key] ?: keyCountVideoMap.let { map ->
                    val obj = NextVideoObj()
                    map[key] = obj
                    obj
                }
                nextVideoObj.count++
                nextVideoObj.videoModel = item
            }
        }
        val sb = StringBuilder("[")
        mViewModel?.playIdForPageData?.forEach { playId, pages ->
            sb.append("$playId:${pages.keys.sorted()} ")
        }
        sb.append("]")
        return """
dataSource -> $keyCountVideoMap
分页数据 -> $sb
        """.trimIndent()
    }

    /**
     * Prefers the selected model. Otherwise it reads the data source at currentPosition and writes
     * a stack trace to the quality log when that is not an ExternalVideoModel, so callers can see
     * where the lookup failed.
     */
    fun curVideoModel(logMsg: String?): ExternalVideoModel? {
        return if (null != currentVideoModel) {
            currentVideoModel
        } else {
            val res = mViewModel?.dataSource?.value?.get(currentPosition) as? ExternalVideoModel
            if (null == res) {
                "$logMsg , 或许需要跟进下".let { tip ->
                    val trace = Throwable(tip).stackTraceToString()
                    FeatureLog.VideoQuality.techTrace(trace)
                    FeatureLog.VideoQuality.logE(trace)
                }
            }
            res
        }
    }

    /**
     * Index of the first VideoModel at or after the pager's current item, with negative items
     * clamped to 0. It returns null when there is none.
     */
    fun firstInflateVideoModel(): VideoModel? {
        val sort = getCurrentItem().coerceAtLeast(0)
        val index = sort.let {
            (it until (mViewModel?.dataSource?.value ?: emptyList()).size).firstOrNull {
                (mViewModel?.dataSource?.value ?: emptyList()).getOrNull(it) is VideoModel
            }
        } ?: return null
        return (mViewModel?.dataSource?.value?.get(index)) as VideoModel
    }




    override fun getFromScene(playId: String?): String {
        val sceneMap = fromSceneMap[playId]
        if (sceneMap.isNullOrEmpty()) {
            return fromScene
        }
        return sceneMap
    }

    /**
     * Handles a new launch while the page is open. Exactly one action runs: jump to an episode,
     * switch drama, or, for a campaign launch naming another drama, show the confirmation dialog.
     * The episode jump ignores numbers below 1, and the switch ignores the drama already playing.
     */
    fun handleNewIntent(intent: Intent) {
        val bundle = intent.getBundleExtra("videoInfo")
        if (null == bundle) {
            return
        }
        fromScene = bundle.getString("from_scene") ?: "其他"
        if (fromScene.isEmpty()) fromScene = "其他"
        if (bundle.getBoolean("action_choose_episodes", false)) {
            //跳转到选中的集数
            val videoSortNew = intent.getIntExtra("VIDEO_SORT", -1)
            if (videoSortNew > 0) {
                gotoOrder(videoSortNew)
            }
            return
        }
        if (bundle.getBoolean("action_switch_play", false)) {
            //播放新的视频
            val episodesId = intent.getStringExtra("episodesId")
            if (!TextUtils.isEmpty(episodesId) && currentPlayId != episodesId!!.toInt()) {
                switchPlay(episodesId.toInt())
            }
            return
        }
        val toufang = bundle.getString("EXTRA_TOUFANG")
        if (toufang == "toufang") {
            val playId_string = bundle.getString("EXTRA_PLAYID", "0")
            // 如果跟当前播放id不一样提示切换弹窗
            if (playId_string.toInt() != currentPlayId) {
                showTFDialog(bundle)
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun initData() {
        super.initData()
        //是否来自抖音
        isDouYin = videoInfo?.getInt("source_type") == 2
        mViewModel?.showChooseEpisodesDialog?.observe(this) {
            onSelectDialogToggled(it)
        }

        mViewModel?.chooseEpisodesDialogShowing?.observe(this) {
            onDialogShowingChanged(it)
        }

        mViewModel?.loadMoreEvent?.observe(this) {
            onRequestEvent(it)
            // Runs only for the wish-list push once at least 10 items are loaded. It re-enables load
            // more, jumps to the episode asked for, then clears the push type so this happens once.
            if (pushType == WISH_LIST) {
                if ((mViewModel?.getItemsCount() ?: 0) >= 10) {
                    val smartRefreshLayout =
                        videoSceneview?.smartRefreshLayout
                    smartRefreshLayout?.setNoMoreData(false)
                    gotoOrder(currentVideoSort)
                    mViewModel?.removePushType()
                    pushType = -1
                }
            }
        }
        mViewModel?.playChooseOrder?.observe(this) {
            onCurrentSortSelected(it)
        }
        mViewModel?.playRecordOrder?.observe(this) {
            onSortRequested(it)
        }
        //剧末推荐
        mViewModel?.currentRecommendData?.observe(this) { recommendBean ->
            recommendBean?.let { onCurrentRecommendChanged(it) }
        }
        //退出弹窗
        mViewModel?.exitRecommendData?.observe(this) { recommendBean: PlayEndRecommendBean ->
            onExitRecommendLoaded(recommendBean)
        }
        //剧末弹窗
        mViewModel?.jumpToNewPlay?.observe(this) { data ->
            // forceOrder and jumpType are set before the new drama starts.
            forceOrder = true
            jumpType = "AUTO"
            switchPlay(data.video_id, data.order_index, true)
            mViewModel?.hideRecommendContent()
        }

        //划走下一个视频
        mViewModel?.swipeToNext?.observe(this) {
            onNextVideoRequested(it)
        }
        //充值
        mViewModel?.recharge?.observe(this) {
            onChargeModelReady(it)
        }
        //充值弹窗
        mViewModel?.showUnLockPage?.observe(this) {
            onUnlockPageData(it)
        }
        //点击充值item
        mViewModel?.chargeClick?.observe(this) {
            onRechargeRequested(it)
        }
        //点选集权益
        mViewModel?.chooseEpisodesTitleClick?.observe(this) {
            onChooseEpisodesTitleClick(it)
        }
        //更新选集信息
        mViewModel?.updateVideoModels?.observe(this) {
            onVideoIndexesUpdated(it)
        }

        mViewModel?.feeModel?.observe(this) {
            onFeeModelChanged(it)
        }
        // The first load. The view model's answers come back through the observers registered
        // above.
        getSdkSeriesData()
        // For the wish-list push the current play is collected on start.
        if (pushType == WISH_LIST) {
            mViewModel?.collect(currentPlayId.toString())
        }
        // 退出推荐弹窗，间隔七天
        val currentTimeMillis = System.currentTimeMillis()
        // Seven days is 7 * 24 * 60 * 60 * 1000 = 604 800 000 ms, which fits in an Int. When
        // nothing was saved the stored time is 0, so the gap is met at once.
        val sinceShown = currentTimeMillis - SPHelperTemp.getInstance().getLong("sp_key_exit_recommend_dialog_show_time", 0)
        val showExitRecommend = sinceShown > 7 * 24 * 60 * 60 * 1000
        if (isDebug()) {
            LOG.I("EpisodesDetailsFeedFragment", "退出推荐弹窗 是否满足间隔：${showExitRecommend}，间隔时长： $sinceShown ,上次弹窗时间：${SPHelperTemp.getInstance().getLong("sp_key_exit_recommend_dialog_show_time", 0)}")
        }
        val ab: IABConfigProvider? = IABConfigProvider.getOrNull()

        // Under the dialog-optimisation test, the daily limit replaces the seven-day gap. Outside
        // it, only the gap applies.
        if (ab?.isFeedDialogOpt() == true) {
            // 判断今天是否已经弹出
            val canShowExitDialog = DialogFrequencyController.canShowExitRecommendDialog()
            if (canShowExitDialog) {
                LOG.D("弹窗优化", "每天只弹出一次 推剧弹窗 $mViewModel")
                mViewModel?.triggerExitRecommend(currentPlayId)
            } else {
                LOG.D("弹窗优化", "当天弹过 推剧弹窗")
            }
        } else if (showExitRecommend) {
            mViewModel?.triggerExitRecommend(currentPlayId)
        }


        LOG.D("SoftUpdate", "播放页 isSoftUpdatePopDone：${PopManager.isSoftUpdatePopDone()}")
        //投放启动
        if(this.isTF&&!PopManager.isSoftUpdatePopDone()){
           val mine =IMine.insOrNull()
            mine?.requestSoftUpdate(mViewTrack)
        }
    }

    override fun initView() {
        super.initView()
        // The arguments hold the drama id as text, so a missing or non-numeric id leaves
        // currentPlayId at 0. The request id is stored per drama for tracking. prePlayId starts
        // equal, so the first selection is not treated as entering a new drama.
        arguments?.let {
            var id = it.getString("episodesId")
            currentPlayId = id?.toIntOrNull()?:0

            mViewModel?.chainIds?.put(currentPlayId,it.getString("request_id"))
            prePlayId = currentPlayId
            originalVideoId = it.getBundle("videoInfo")?.getInt(
                "original_video_id"
            ) ?: currentPlayId
            if(originalVideoId==0){
                originalVideoId = currentPlayId
            }
            // Episode numbers below 1 are raised to 1.
            setCurrentVideoSort(if(it.getInt("VIDEO_SORT", 1)<1) 1 else it.getInt("VIDEO_SORT", 1))
            fromPage = it.getBundle("videoInfo")?.getInt(
                "from_page", 0
            ) ?: 0
            fromScene = it.getBundle("videoInfo")?.getString(
                "from_scene"
            ) ?: "其他"
            forceOrder = it.getBundle("videoInfo")?.getBoolean(
                "force_order"
            ) ?: false
            jumpType = it.getBundle("videoInfo")?.getString(
                "jump_type"
            ) ?: "AUTO"
            pushType = it.getBundle("videoInfo")?.getInt(
                "push_type"
            ) ?: -1

            videoInfo = it.getBundle("videoInfo")
            // The serialised model is optional and stored in videoModel.
            if(it.getSerializable("videoModel")!=null) videoModel = it.getSerializable("videoModel") as VideoModel
            //获取参数 不一定存在
            setVideoProgress((it.getBundle("videoInfo") ?: Bundle()).getLong("feed_now_video_progress", 0))
            FeatureLog.MiniWin.logD("通过 intent 传递的进度为 : $videoProgress")

            // A campaign launch sets the flag on both the fragment and the view model and reports
            // the open step right away.
            val toufang =videoInfo?.getString("EXTRA_TOUFANG")
            if (toufang == "toufang") {
                mViewModel?.isTF = true
                this.isTF = true
                // 获取点击投放时间
                touFangClickTime = videoInfo?.getString("EXTRA_TOUFANGCLICKTIME", "0") ?: "0"
                touFangEvent("task_toufang_openplay", "success")
            }

        }

        FeedPlayerViewModel.getViewModel(this)?.seekbarDrag?.observe(this) { dragging: Boolean ->
            //当正在拖动进度条并且面板可见时隐藏面板
            if (dragging && UiUtil.isShowing(episodeSelDialog)) {
                episodeSelDialog?.dismiss()
                isDialogShowing = false
            }
        }

        // the drama's end recommendation, the feed's last page once fetched
        videoSceneview?.pageView()?.adapterApply { register(PlayEndRecommendBean::class.java, PlayEndRecommendDelegate(::onRecommendClicked)) }
        // Diff items are matched by drama id and episode order (see EpisodesItemDiffCallback), so
        // a refreshed copy of an episode keeps its page.
        this.videoSceneview?.pageView()?.setListDiffCallbackFactory(object :
            PlayerListDiffCallback.Factory {
            override fun build(
                context: Context,
                oldModelList: List<VideoModel>?,
                newModelList: List<VideoModel>
            ): DiffUtil.Callback {
                return EpisodesItemDiffCallback(oldModelList.orEmpty(), newModelList)
            }
        })
    }

    /**
     * Snapshot for the activity to save: drama id, episode number, player position (0 without a
     * player) and original drama id.
     */
    fun instanceState(): InstanceState {
        return InstanceState(currentPlayId.toString(), currentVideoSort, videoView()?.player()?.currentPosition ?: 0 , originalVideoId.toString())
    }

    /**
     * Auto-collect is turned off only when the dialog-optimisation test is on. Without a provider
     * it stays on.
     */
    override fun isAutoCollect(): Boolean {
        val ab: IABConfigProvider? = IABConfigProvider.getOrNull()
        ab?.let {
            if (it.isFeedDialogOpt()) {
                // 不自动加追剧
                LOG.D("弹窗优化", "不自动加入追剧")
                return false
            }
            return true
        }
        return true
    }

    fun isFirstStartPlay(): Boolean {
        return this.isFirstStartPlay
    }

    override fun isShowingDialog(): Boolean {
        return isDialogShowing
    }

    override fun onCompletion(item: VideoModel?, progress: Long) {
        super.onCompletion(item, progress)
    }

    /**
     * Back handling runs the collect guide, then the exit recommendation, then the campaign guide.
     * The first one that shows a dialog ends this press, and only when none shows does the player
     * close.
     */
    fun onBack() {
        // 正在显示弹窗时忽略返回
        if (isDialogShowing) return
        // 两次返回间隔少于500毫秒时忽略
        val now = System.currentTimeMillis()
        if (now - lastClickTime < 500) return
        lastClickTime = now
        // 加入追剧引导
        if (exitCollectGuide()) {
            return
        }
        if (exitRecommendDialog()) {
            return
        }
        // 投放引导退出
        if (exitTFGuide()) {
            return
        }
        finishPlay()
    }

    // 已加载到最后一集时不再加载更多
    override fun loadMoreResult(it: List<VideoModel>?) {
        // The last loaded item closes the list when its order equals the drama's currentCount. A
        // null list does nothing.
        val collectionInfo = it?.last()?.collectionInfo
        collectionInfo?.let {
            if (it.currentCount == it.order) {
                videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
            }
        }
    }

    fun miniWinRecommend(theaterId: Int, name: String?) {
        mViewModel?.miniWinRecommend(theaterId, name)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Created before super, so the model is ready for onResume whatever the base class does
        // during creation.
        updatePlayVM = ViewModelProvider(this).get(UpdatePlayVM::class.java)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Clears handler messages and the re-entrancy guards before super runs. The campaign exit
     * report, the quality cleanup and the chooser dismissal come after.
     */
    override fun onDestroy() {
        APPImpl.clearInTouFangMode()
        clearMsg()
        isHandlingPausePlayEvent = false
        isHandlingStartPlayEvent = false
        super.onDestroy()
        toufangBack()

        videoQuality.destroy()
        val dialog = episodeSelDialog
        if (dialog != null && UiUtil.isShowing(dialog)) {
            episodeSelDialog?.dismiss()
            episodeSelDialog = null
        }
    }

    override fun onError(type: Int, msg: String, errCode: Int) {
        super.onError(type, msg, errCode)
        // Error type 1 is reported as a start-play failure and type 2 as a first-frame failure.
        // Every error then goes through the retry check.
        when (type) {
            1 ->
                touFangEvent("task_toufang_startplay", "fail", msg)

            2 ->
                touFangEvent("task_toufang_fistframeplay", "fail", msg)
        }
        processPlayErrorIfNeed(errCode)
    }

    override fun onFirstFramePrepare(model: VideoModel?) {
        super.onFirstFramePrepare(model)
        // Campaign mode only: reports the first frame and saves the drama id and click time to
        // preferences.
        if (!isTF) return
        touFangEvent("task_toufang_fistframeplay", "success")
        model?.collectionInfo?.playId?.let { playId ->
            SPHelperTemp.getInstance().setString("EXTRA_PLAY_VIDEO_ID", playId)
            SPHelperTemp.getInstance()
                .setString("EXTRA_TOUFANGCLICKTIME", touFangClickTime)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
        // Once the pager settles away from a recommendation page it had shown, the page is removed
        // from the list and the floating view comes back unless the player is immersive.
        if(state == ViewPager2.SCROLL_STATE_IDLE){
            if (isRecommendHasShow) {
                if (mViewModel != null
                    && mViewModel?.isCurrentItemRecommend(currentPosition) == false
                ) { //下一个不是推荐页
                    if(!PlayImmerseLBlock.isImmerseState()){
                        showFloat()
                    }
                    mViewModel?.removeItemByPosition(mViewModel?.getCurrentRecommendData()?.value)
                    mViewModel?.getCurrentRecommendData()?.value = null
                    isRecommendHasShow = false
                }
            }
        }
    }


    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Selections during the first load are ignored. The refresh success clears firstLoad after
        // swiping to the requested episode.
        if (mViewModel != null && mViewModel!!.firstLoad) {
            return
        }
        val oldPosition = currentPosition
        currentPosition = position
        val item: VodItem? = mViewModel?.getDataSource()?.value?.get(currentPosition)

        checkShowHalfLogin(position)
        changeSpeedSetUIStatus(item)
        //判断是否是推荐页,还要设置currentVideoModel
        aboutRecommend(position > oldPosition, item!!)
        if (item is PlayEndRecommendBean) {
            isRecommendHasShow = true
            exposeRecommend()
        }
        // Ads and recommendation pages stop here, so currentVideoModel keeps the last real
        // episode.
        val videoModel = item as? ExternalVideoModel ?: return
        currentVideoModel = videoModel
        currentVideoSort = videoModel.collectionInfo?.order ?: currentVideoSort
        tryLoadBeforePage(videoModel)

        videoQuality.onPageSelected(videoModel, currentPosition)
        mViewModel?.onEpisodeSelected(videoModel)
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onPausePlay(item: VideoModel?, progress: Long) {
        // Guarded against nested calls. The paused model is marked to seek back to the paused
        // progress when it is bound again.
        if (isHandlingPausePlayEvent) return
        isHandlingPausePlayEvent = true
        try {
            super.onPausePlay(item, progress)
            recordCollection(item)
            val videoModel = item as? ExternalVideoModel
            videoModel?.run {
                needSeek = true
                seekTo = progress
            }
        } finally {
            isHandlingPausePlayEvent = false
        }
    }

    override fun onResume() {
        super.onResume()
        syncIfNeed()
        MiniWin.actContinueByMiniWin()
        // Reports the current drama and episode to the shared update model on every resume.
        currentPlayId.let { updatePlayVM.updatePlay(it.toString(), currentVideoSort) }

    }


    override fun onStartPlay(model: VideoModel?, progress: Long, duration: Long) {
        onStartPlayProxy.onStartPlayNow(model, progress, duration) {
            super.onStartPlay(model, progress, duration)
        }
    }

    override fun onStop() {
        super.onStop()
        // When the feed took over the player, it is unbound here and the flag is cleared, so only
        // one page holds it.
        if (PlayProgressSync.isFeedSync) {
            videoSceneview?.pageView()?.controller()?.unbindPlayer()
            PlayProgressSync.isFeedSync = false
        }
    }

    override fun onStopPlay(item: VideoModel?, progress: Long) {
        super.onStopPlay(item, progress)
        recordCollection(item)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoSceneview?.smartRefreshLayout?.setEnableRefresh(true)
        videoSceneview?.smartRefreshLayout?.setEnableLoadMore(true)
        initUserStatus()
        enterTime = System.currentTimeMillis()
    }

    override fun refreshResult(it: List<VideoModel>?) {
        // 投放相关
        if (it.isNullOrEmpty()) {
            touFangEvent("task_toufang_getplay", "fail", "refreshResult 数据为空")
        } else {
            val lastModel = it.last()
            val collectionInfo = lastModel.collectionInfo ?: return
            if (collectionInfo.currentCount == collectionInfo.order) {
                videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
            }
        }
    }

    private fun clearScreenCount() {
    }


    override fun getContentType() = Const.ContentType_ShortPlay

    private fun getPageSize(): Int = PageComputeHelper.PAGE_SIZE

    override val isSupportMiddleAd: Boolean
        get() = true

    override fun autoGoNext() = true

    override fun getPageType() = "play"

    override fun getPageName() = "播放页"

    override fun delayLoadData(): Boolean {
        return true
    }

    override fun isDelayInitBottomBanner() = true

    fun getCurrentVideoSort(): Int = currentVideoSort

    fun setCurrentVideoSort(currentVideoSort: Int) {
        this.currentVideoSort = currentVideoSort
    }

    fun setCurrentPosition(currentPosition: Int) {
        this.currentPosition = currentPosition
    }

    fun setToufangStatus(toufangStatus: String) {
        this.toufangStatus = toufangStatus
    }

    fun setToufangCurrent(toufangCurrent: String) {
        this.toufangCurrent = toufangCurrent
    }

    fun setFirstStartPlay(firstStartPlay: Boolean) {
        isFirstStartPlay = firstStartPlay
    }

    fun setLastClickTime(lastClickTime: Long) {
        this.lastClickTime = lastClickTime
    }

    fun switchSpeed(speed: Float) {
        ToastUtil.centerShow("倍速已切换到${speed}X")
        videoSceneview?.pageView()?.currentChildManager
            ?.getData(PlaySpeedBlockNew::class.java)?.setSpeed(speed)
    }


    /**
     * Treats two episode items as the same when drama id and episode order match, even when other
     * fields changed. Other item types use the default rule.
     */
    class EpisodesItemDiffCallback(oldList: List<Any>, newList: List<Any>) :
        ListDiffCallbackFactory.DefDiffCallback(oldList, newList) {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList!![oldItemPosition]
            val newItem = newList!![newItemPosition]
            if (oldItem is IEpisodesItemData && newItem is IEpisodesItemData) {
                return oldItem.episodesPlayId == newItem.episodesPlayId && oldItem.episodesOrder == newItem.episodesOrder
            }
            return super.areItemsTheSame(oldItemPosition, newItemPosition)
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return super.areContentsTheSame(oldItemPosition, newItemPosition)
        }
    }

    override fun getSceneType() = Const.SCENE_TYPE_PLAYER
    override fun videoPlayerStartReal() {
        // Read as (from feed and FEED_CLICK) or WINDOW_CLICK: a mini-window entry swaps in the
        // player even when it did not come from the feed.
        if (mViewModel?.isFromFeed() == true && jumpType == "FEED_CLICK" || jumpType == "WINDOW_CLICK")
            videoSceneview?.pageView()?.changePlay(videoSceneview?.pageView()?.getPageName()!!)
    }


    /**
     * Wraps the base start-play handling. Mini-window entries seek to the handed-in progress on
     * their first start. Other entries do so only when they did not come from the feed. Both skip
     * nested calls, run the shared follow-up and drop any exception thrown by the base call or the
     * seek.
     */
    inner class OnStartPlayProxy {

        private fun onStartPlayByMiniWin(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            if (isHandlingStartPlayEvent) return
            isHandlingStartPlayEvent = true
            try {
                superCall()

                // The seek applies only when the started episode is the one asked for and progress
                // is above 0. firstSeek is cleared only after a start with a valid order, so an
                // orderless start leaves the next one eligible.
                if (firstSeek && item != null) {
                    val order = item.collectionInfo?.order ?: 0
                    if (order > 0 && currentVideoSort > 0) {
                        val logMsg = """
                    判断是否要做 seek 动作 onStartPlayByMiniWin
                    item.collectionInfo?.order == currentVideoSort->${item.collectionInfo?.order == currentVideoSort}
                    videoProgress                                 ->$videoProgress
                    videoProgress > 0                             ->${videoProgress > 0}
                    mViewModel?.isFromFeed != true                ->${mViewModel?.isFromFeed != true}
                    videoSceneview?.pageView()?.getPlayer()       ->${videoSceneview?.pageView()?.player}
                """.trimIndent()
                        FeatureLog.MiniWin.logI(Throwable(logMsg).stackTraceToString())
                        if (item.collectionInfo?.order == currentVideoSort && videoProgress > 0) {
                            seek(videoProgress)
                        }
                        firstSeek = false
                    }
                }

                otherAction(item)
            } catch (e: Exception) {
            } finally {
                isHandlingStartPlayEvent = false
            }
        }

        private fun onStartPlayOld(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            if (isHandlingStartPlayEvent) return
            isHandlingStartPlayEvent = true
            try {
                superCall()

                if (firstSeek && item != null) {
                    val order = item.collectionInfo?.order ?: 0
                    if (order > 0 && currentVideoSort > 0) {
                        val logMsg = """
                    判断是否要做 seek 动作 onStartPlayOld
                    item.collectionInfo?.order == currentVideoSort->${item.collectionInfo?.order == currentVideoSort}
                    videoProgress                                 ->$videoProgress
                    videoProgress > 0                             ->${videoProgress > 0}
                    mViewModel?.isFromFeed != true                ->${mViewModel?.isFromFeed != true}
                    videoSceneview?.pageView()?.getPlayer()       ->${videoSceneview?.pageView()?.player}
                """.trimIndent()
                        FeatureLog.MiniWin.logI(Throwable(logMsg).stackTraceToString())
                        if (item.collectionInfo?.order == currentVideoSort && videoProgress > 0 && mViewModel?.isFromFeed != true) {
                            seek(videoProgress)
                        }
                        firstSeek = false
                    }
                }

                otherAction(item)
            } catch (e: Exception) {
            } finally {
                isHandlingStartPlayEvent = false
            }
        }

        /**
         * Runs after each start: campaign events, last-watched record, current order, the play
         * record report (only when drama id, episode id, name and order are all present), the
         * one-time "unlocked" toast after payment, handover for playable items, and the remembered
         * speed applied to the player.
         */
        private fun otherAction(item: VideoModel?) {
            setTouFangData(item)
            recordCollection(item)

            // 赋值当前播放的视频顺序
            item?.collectionInfo?.order?.let { mViewModel?.updateCurrentOrder(it) }
            val directVideoModel = item as? ExternalVideoModel
            directVideoModel?.let {
                val playId = it.collectionInfo?.playId ?: return
                val juJiId = it.juJiId ?: return
                val juJiName = it.juJiName ?: return
                val sort = it.collectionInfo?.order ?: return
                val duration = it.duration
                mViewModel?.reportPlayRecord(playId, juJiId, juJiName, sort, duration)
            }
            if (mViewModel?.justPaid == true) {
                ToastUtil.centerShow("成功解锁该剧集")
            }
            mViewModel?.justPaid = false

            ( if (directVideoModel?.canPlay == 1) item else null )?.let {
                PlayProgressSync.setCurrentVideoItem(it)
            }

            videoSceneview?.pageView()?.controller()?.let {play->
                play.player()?.let {player->
                    if (player.speed != PlaySpeedRecordUtils.currentSpeed) {
                        player.speed = PlaySpeedRecordUtils.currentSpeed
                    }
                }
            }
        }

        /**
         * 开始播放
         */
        fun onStartPlayNow(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            if (jumpType == "WINDOW_CLICK") {
                onStartPlayByMiniWin(item, progress, duration, superCall)
            } else {
                onStartPlayOld(item, progress, duration, superCall)
            }
        }
    }

    /**
     * 清晰度相关处理
     */
    inner class VideoQuality {
        /**
         * Keeps the current quality dialog so it can be dismissed on drama change, on a repeated
         * open or on destroy.
         */
        var dialog: VideoQualityChangeDialog? = null
        private var disposable: Disposable? = null
        val TAG = "VideoQuality"

        /**
         * 按账号缓存的清晰度选择
         */
        private val cacheUserQuality: ConcurrentHashMap<String, ConcurrentHashMap<String, Quality>> = ConcurrentHashMap()

        /**
         * Creates the account's map on first use. account().name is the key, so every account with
         * the same name shares one map.
         */
        private fun cacheQuality(): MutableMap<String, Quality> {
            val name = account().name
            var map = cacheUserQuality[name]
            if (map == null) {
                map = ConcurrentHashMap()
                cacheUserQuality[name] = map
            }
            return map
        }

        /**
         * 调试环境下校验播放器实际播放的 url 与数据项的清晰度 url 是否一致
         */
        private fun checkCurVideo(): String {
            // Outside debug builds it always returns the "match" text without checking. In debug
            // builds it compares the player's first track URL with the URL of the item's current
            // clarity and finds which clarity the player's URL belongs to, checking both codec
            // variants.
            if (Env.isDebug("校验下数据是否有异常")) {
                val quality = currentPlayVideoData?.let { VideoExtraKey.getCurQuality(it) }
                val url = videoView()?.dataSource?.tracks?.firstOrNull()?.url
                val clarityMap = currentPlayVideoData?.let { VideoExtraKey.getClarityMap(it) }
                val vmUrl = clarityMap?.get(quality?.value)?.urlForPhone()
                if (url == null || vmUrl == null || url != vmUrl) {
                    var videoViewQuality: Int? = null
                    if (!url.isNullOrEmpty() && clarityMap != null) {
                        clarityMap.forEach { k: Int, v: Clarity ->
                            if (url == v.play_url || url == v.play_url_265) {
                                videoViewQuality = k
                            }
                        }
                    }
                    return """
                        数据项curQuality   = $quality
                        数据项vmUrl        = $vmUrl        
                        播放器videoViewUrl = $url
                        播放器内url 实际的清晰度 = $videoViewQuality
                        实际播放的视频与当前预期的视频 url 不匹配
                    """.trimIndent()
                }
            }
            return "实际播放的视频与当前预期的视频 url 匹配"
        }

        /**
         * The selected model's drama id is preferred over currentPlayId when they differ, and it
         * is empty when there is no model.
         */
        private fun curTheaterId(): String {
            val recordId = currentPlayId.toString()
            val videoId = curVideoModel()?.collectionInfo?.playId ?: ""
            if (recordId != videoId) {
                LOG.I(TAG, "当前记录的 剧 ID($recordId) 和 视频的剧 ID($videoId) 不匹配 , 应该以 视频的剧 ID 为准 ")
                return videoId
            }
            return recordId
        }

        fun curVideoModel(): ExternalVideoModel? {
            return this@EpisodesDetailsFeedFragment.curVideoModel("清晰度切换动做尝试获取 curVideoModel")
        }

        /**
         * Quality changes need loaded data and are refused for items flagged isDouYinVideo.
         */
        private fun enableChange(): Boolean {
            val data = mViewModel?.dataSource?.value
            if (data.isNullOrEmpty()) return false
            return curVideoModel()?.isDouYinVideo != true
        }

        private val consumer = Consumer<QualityChangeStatus> { status ->
            LOG.I(TAG, "quality change status $status")
        }

        /**
         * Toggles the quality dialog: a second call while it shows only dismisses it. Otherwise it
         * needs a drama id, a URL and a clarity map for the playing item. Picking a clarity starts
         * the switch, closing the dialog resumes playback, and a quality callback stores the
         * drama's clarity and reapplies it to the playing item when it changed.
         */
        fun changeDialogShow() {
            val dialog = this.dialog
            if (dialog != null && UiUtil.isShowing(dialog)) {
                LOG.E(TAG, "当前还有未清除的 弹窗")
                dialog.dismiss()
                return
            }
            if (!enableChange()) {
                return
            }
            val theaterId = currentPlayVideoData?.collectionInfo?.playId
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "theaterId 为空 退出弹窗动作")
                return
            }

            val curVideoUrl = currentPlayVideoData?.url ?: ""
            if (curVideoUrl.isNullOrEmpty()) {
                LOG.I(TAG, "curVideoUrl.isNullOrEmpty() , 拒绝展示弹窗")
                return
            }
            val map = currentPlayVideoData?.let { VideoExtraKey.getClarityMap(it) }
            if (map.isNullOrEmpty()) {
                LOG.I(TAG, "map.isNullOrEmpty() , 拒绝展示弹窗")
                return
            }
            LOG.I(TAG, checkCurVideo())


            val quality = currentPlayVideoData?.let { VideoExtraKey.getCurQuality(it) }
            val value = quality?.value
            val qualityListener: (Quality) -> Unit = { selected ->
                val playId = currentPlayVideoData?.collectionInfo?.playId
                if (!playId.isNullOrEmpty() && theaterQualityPut(playId, selected)) {
                    currentPlayVideoData?.let { tryUpdateCurVideoQuality(it, currentPosition) }
                }
            }
            val dismissListener: () -> Unit = { videoView()?.startPlayback() }
            val selectListener: (Quality) -> Unit = { selected ->
                LOG.I(TAG, "select quality ${selected.value}")
                updateVideoQuality(selected)
            }
            this.dialog = VideoQualityChangeDialog.showDialog(
                theaterId,
                parentFragmentManager,
                map,
                value,
                selectListener, dismissListener, qualityListener
            )
        }

        /**
         * Dismisses the dialog and cancels the switch subscription. It is called from the
         * fragment's onDestroy.
         */
        fun destroy() {
            val tmp = dialog
            if (tmp != null && UiUtil.isShowing(tmp)) {
                tmp.dismiss()
            }
            disposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            dialog = null
        }

        /**
         * On each episode selection it adopts a preloaded clarity for the drama, fixes the playing
         * URL when it does not match, and closes a dialog that belongs to another drama.
         */
        fun onPageSelected(videoModel: VideoModel, position: Int) {
            this.updateTheaterQualityByVideo(videoModel, position)
            this.tryUpdateCurVideoQuality(videoModel, position)
            this.tryDialogDismiss(videoModel)
        }

        fun shortPlayBindWhole(videoItem: VideoModel) {
            shortPlayDelegateCall(videoItem)
        }

        fun shortPlayBindPart(videoItem: VideoModel) {
            shortPlayDelegateCall(videoItem)
        }

        /**
         * Subscribes to the block's quality-change results before the start event is posted. An
         * earlier subscription is disposed, so only the newest switch is followed.
         */
        private fun startListenerQualityChange(blockManager: BlockManager) {
            LOG.I(TAG, "开始监控清晰度切换动作的结果")
            val disposable = blockManager.getObservable(
                DataLFragment.KEY_VIDEO_QUALITY_CHANGE_EVENT,
                QualityChangeStatus::class.java
            )
                .subscribe(consumer)
            this.disposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            this.disposable = disposable
        }

        private fun tryDialogDismiss(videoModel: VideoModel) {
            val dialog = this.dialog
            if (dialog == null || !UiUtil.isShowing(dialog)) {
                return
            }
            val match = dialog.match(videoModel.collectionInfo?.playId)
            if (!match) {
                LOG.I(TAG, "由于 剧 id 切换导致的弹窗 dismiss")
                dialog.dismiss()
            }
        }

        /**
         * 对当前播放视频的画质进行尝试更新(补救措施) 假如说发现画质不一致
         */
        private fun tryUpdateCurVideoQuality(videoModel: VideoModel, position: Int) {
            val theaterId = videoModel.collectionInfo?.playId
            val order = videoModel.collectionInfo?.order?.toString()
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "tryUpdateCurVideoQuality -> $order theaterId 为空 退出更新动作")
                return
            }


            val curQualityInfo =
                videoModel?.let { VideoExtraKey.getCurQualityInfo(videoModel) } ?: kotlin.run {
                    LOG.W(
                        TAG,
                        "tryUpdateCurVideoQuality -> $order quality 为空 退出更新动作 $position"
                    )
                    return
                }
            val targetQuality = videoModel.collectionInfo?.let { theaterQualityGet(theaterId) }
            val map = videoModel?.let { VideoExtraKey.getClarityMap(it) }
            if (map.isNullOrEmpty()) {
                LOG.W(TAG, "tryUpdateCurVideoQuality -> $order clarityMap.isNullOrEmpty()")
                return
            }
            val requireTheaterQualityInfo = videoModel?.let {
                VideoModelExtend.getUrl(
                    map, targetQuality
                )
            }
            if (requireTheaterQualityInfo == null) {
                LOG.W(
                    TAG,
                    "tryUpdateCurVideoQuality -> $order requireTheaterQualityInfo==null"
                )
                return
            }

            // The drama entry is overwritten only when neither the current nor the available
            // clarity matches the stored one. For example, if the drama asks for 1080 and the item
            // plays 720 with only 720 available, 720 becomes the drama's clarity.
            if (targetQuality?.value != curQualityInfo.first.value && targetQuality?.value != requireTheaterQualityInfo.first.value) {
                theaterQualityPut(theaterId, requireTheaterQualityInfo.first)
            }

            val thisTheaterBestQualityUrl = requireTheaterQualityInfo.second ?: ""
            thisTheaterBestQualityUrl.let {current->
                if (current.isNullOrEmpty()) {
                    LOG.W(TAG, "tryUpdateCurVideoQuality -> $order url.isNullOrEmpty()")
                    return
                }

                val url = videoView()?.dataSource?.tracks?.firstOrNull()?.url
                if (url == current) {
                    LOG.I(TAG, "tryUpdateCurVideoQuality -> $order 当前视频清晰度无需更新")
                    return
                }
            }
            val controller = videoView()?.controller()

            if (controller == null) {
                LOG.E(
                    TAG, "tryUpdateCurVideoQuality -> $order 更新当前视频清晰度失败"
                )
            } else {
                LOG.E(
                    TAG, "tryUpdateCurVideoQuality -> $order 更新当前视频清晰度成功(补救)"
                )
            }
            // The URL and clarity are written into the model before rebinding, so the new media
            // source is built from them.
            videoModel.url = thisTheaterBestQualityUrl

            VideoExtraKey.putCurQualityInfo(
                videoModel,
                requireTheaterQualityInfo.first,
                false
            )

            // 重新加载播放源
            videoView()?.stopPlayback()
            videoView()?.bindDataSource(videoModel.toMediaSource(enableContinuePlay()))
            videoView()?.startPlayback()

        }

        /***
         * 尝试更新剧集中的 清晰度 不一定会实际的更新清晰度 更新前会判断
         * 当前清晰度是否来自预渲染
         */
        private fun updateTheaterQualityByVideo(videoModel: VideoModel, position: Int) {
            LOG.W(TAG, "尝试更新剧维度清晰度(不一定会实际更新) $position")
            val theaterId = videoModel.collectionInfo?.playId
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "theaterId 为空 退出更新动作")
                return
            }
            val quality = videoModel?.let { VideoExtraKey.getCurQualityInfo(videoModel) } ?: kotlin.run {
                LOG.W(TAG, "quality 为空 退出更新动作 $position")
                return
            }
            LOG.W(TAG, quality.toString())
            val isPreload = quality.second
            if(!isPreload){
                LOG.W(TAG, "非预渲染拒绝更新剧维度清晰度 $position")
                return
            }
            val theaterQualityPut = theaterQualityPut(theaterId, quality.first)
            if(!theaterQualityPut){
                return
            }
            prerenderTwoItemsInSequence(theaterId, quality.first,position)
        }

        /***
         * 对 视频集合 中同一剧集的视频按目标清晰度更新播放地址
         * 1. 没有有效的 adapter 时输出日志并退出
         * 2. 直接提取集合中的 指定剧集即可
         *
         */
        private fun prerenderTwoItemsInSequence(
            theaterId: String,
            targetQuality: Quality,
            position: Int = currentPosition
        ) {
            val pageAdapter = videoSceneview?.pageView()?.mAdapter
            pageAdapter ?: kotlin.run {
                LOG.I(TAG, "没有找到有效的 adapter , 无法预渲染前后的视频")
                return
            }
            val viewModelDataSource =
                mViewModel?.dataSource?.value
            if (viewModelDataSource.isNullOrEmpty()) {
                LOG.I(TAG, "没摘到有效数据 , 无法预渲染前后的视频")
                return
            }
            viewModelDataSource.forEach {
                if (it is VideoModel) {
                    if (theaterId != it.collectionInfo?.playId) {
                        return@forEach
                    }
                    val clarityMap = VideoExtraKey.getClarityMap(it)
                    if (clarityMap.isNullOrEmpty()) {
                        return@forEach
                    }
                    val requireTheaterQualityInfo =
                        VideoModelExtend.getUrl(
                            clarityMap, targetQuality
                        ) ?: return
                    val requireUrl =
                        requireTheaterQualityInfo.second ?: ""
                    if (requireUrl.isNullOrEmpty()) {
                        return@forEach
                    }
                    VideoExtraKey.quality(it, requireTheaterQualityInfo.first)
                    it.url = requireUrl

                }
            }
            // 重新同步数据源
            mViewModel?.dataSourceSync(viewModelDataSource)
        }

        /**
         * 同步单个视频与剧维度的清晰度
         */
        fun shortPlayDelegateCall(videoItem: VideoModel) {
            LOG.I(TAG, "正在做绑定动做的 视频信息 : ${videoItem.collectionInfo?.playName} -> ${videoItem.vid}")
            //当前视频的实际播放清晰度
            val curQuality = VideoExtraKey.getCurQuality(videoItem)
            //剧 id
            val theaterId = videoItem.collectionInfo?.playId
            if (theaterId.isNullOrEmpty()) {
                LOG.D(TAG, "对于新速看 , 这是一个意外情况 : theaterId.isNullOrEmpty()")
                return
            }
            //剧维度的清晰度
            val theaterQuality: Quality = theaterQualityGet(theaterId)?: run {
                LOG.D(TAG, "剧维度的视频清晰度数据为空")
                return
            }
            LOG.I(TAG, "videoQ:$curQuality ; theaterQ:$theaterQuality")
            if (curQuality?.value == theaterQuality.value) {
                LOG.D(TAG, "对于新速看 , 剧维度 VS 视频维度 清晰度 相同")
                return
            }
            LOG.D(TAG, "对于新速看 , 剧维度 VS 视频维度 清晰度 不同")
            //重新读取当前视频的清晰度
            val clarityMap = VideoExtraKey.getClarityMap(videoItem)
            if (clarityMap.isNullOrEmpty() || !VideoExtraKey.containValidData(clarityMap)) {
                LOG.D(TAG, "单个视频中没有获取到清晰度数据-1")
                return
            }
            val getUrl: Pair<Quality, String?> = VideoModelExtend.getUrl(clarityMap, theaterQuality)?: run {
                LOG.D(TAG, "重新获取视频清晰度得到了无效结果")
                return
            }
            val reGetVideoQ: Quality = getUrl.first
            val newUrl: String? = getUrl.second
            LOG.I(TAG, "videoQ:${curQuality} ; reGetVideoQ:$reGetVideoQ")
            if (reGetVideoQ.value == curQuality?.value) {
                //当前清晰度和已有清晰度相同！
                LOG.D(TAG, "重新获取视频清晰度 与当前视频清晰度 一致(与剧维度清晰度不同) ")
            } else {
                LOG.D(TAG, "重新获取视频清晰度 与当前清晰度 不一致")
            }
            LOG.D(TAG, "当前视频的清晰度发生变更 -> $reGetVideoQ")
            if(newUrl.isNullOrEmpty().not()){
                videoItem.url=newUrl
            }
            LOG.D(
                TAG, """ 
                    |mFragment.currentPlayVideoData?.vid = ${this@EpisodesDetailsFeedFragment.currentPlayVideoData?.vid}
                    |mFragment.currentPlayVideoData?.collectionInfo?.order = ${this@EpisodesDetailsFeedFragment.currentPlayVideoData?.collectionInfo?.order}
                    |videoItem.vid = ${videoItem.vid}
                    |videoItem.collectionInfo?.order = ${videoItem.collectionInfo?.order}
                """.trimMargin()
            )
            //当前播放的就是该视频
            if (this@EpisodesDetailsFeedFragment.currentPlayVideoData?.vid == videoItem.vid
                && this@EpisodesDetailsFeedFragment.currentPlayVideoData?.collectionInfo?.order == videoItem.collectionInfo?.order
            ) {
                VideoExtraKey.putCurQualityInfo(videoItem, reGetVideoQ, false)
                LOG.D(TAG, "整部剧的清晰度 跟随当前视频的清晰度发生变更 ${videoItem.vid} -> $reGetVideoQ")
                //剧维度更新
                videoQuality.theaterQualityPut(theaterId, reGetVideoQ)
            } else {
                LOG.D(
                    TAG, "正在刷新数据的剧当前只是预渲染 , 尚未展示 , 拒绝以此清晰度为依据更新 剧维度清晰度" +
                            " ; order=${videoItem.collectionInfo?.order}"
                )
                VideoExtraKey.putCurQualityInfo(videoItem, reGetVideoQ, true)
                //不需要更新剧的清晰度维度下发
            }
        }

        /** ====================剧画质相关====================*/
        fun theaterQualityGet(theaterId: String): Quality?{
            return cacheQuality()[theaterId]
        }

        /**
         * Returns true only when the entry was missing or had another value. Callers use that
         * result to decide whether to apply the change.
         */
        fun theaterQualityPut(theaterId: String,quality: Quality,msg:String?=null):Boolean{
            val theaterQ=theaterQualityGet(theaterId)
            return if(
                theaterQ==null ||
                theaterQ.value!=quality.value
            ){
                cacheQuality()[theaterId]=quality
                LOG.I(TAG,"剧维度清晰度更新: theaterQualityPut($theaterId,$quality) ; msg=$msg")
                true
            }else{
                false
            }
        }


        /** ====================视频清晰度变更====================*/

        //视频清晰度变更

        /**
         * 切换清晰度
         */
        fun updateVideoQuality(targetQ: Quality) {
            if(enableChange().not()){
                return
            }
            val rawQuality=theaterQualityGet(curTheaterId())?: run {
                LOG.I(TAG, "rawQuality 获取失败 , 退出清晰度切换逻辑 ")
                return
            }
            val player = player() ?: run {
                LOG.I(TAG, "player 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val blockManager = pageBlockManager() ?: run {
                LOG.I(TAG, "blockManager 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val videoModel: VideoModel = blockManager.getData(VideoModel::class.java)?: run {
                LOG.I(TAG, "videoModel 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val rawUrl:String? = videoModel.url
            val clarityMap = VideoExtraKey.getClarityMap(videoModel) ?: run {
                LOG.I(TAG,"clarityMap 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val is265Enable = InfoWrapper.geth265HardwareEnable() > 0
            val newUrl:String? = VideoModelExtend.requireUrl(
                is265Enable,
                targetQ.value,
                clarityMap
            )
            if(newUrl.isNullOrEmpty()){
                LOG.I(TAG,"newUrl 获取失败 , 退出清晰度切换逻辑")
                return
            }
            //尝试切换清晰度
            LOG.I(TAG,"updateVideoQuality $targetQ 尝试通知播放器")
            startListenerQualityChange(blockManager)
            val switchParam = QualityChangeStatus.Start().also {
                it.rawQuality=rawQuality.value
                it.rawUrl=rawUrl
                it.targetQuality=targetQ.value
                it.targetUrl=newUrl
                it.playerCurrentPosition=player.currentPosition
                it.tipToUserMsg="清晰度已切换到${targetQ.descP}"
                // currentPlayId starts at 0, so until it is set the event carries "0".
                it.theaterId=currentPlayId.toString()
                it.videoId=videoModel.vid
                it.videoContinuePlay=false
            }
            blockManager.putData(DataLFragment.KEY_VIDEO_QUALITY_CHANGE_EVENT,switchParam)
        }
    }

    /**
     * Per-drama count and last seen episode, used by getNextVideoModel and getDataInfo.
     */
    private inner class NextVideoObj(var count:Int=0,var videoModel:VideoModel?=null){
        override fun toString(): String {
            return "($count)${videoModel?.collectionInfo?.playName}"
        }
    }

}
