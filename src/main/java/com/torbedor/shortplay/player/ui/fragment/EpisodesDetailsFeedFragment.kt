package com.torbedor.shortplay.player.ui.fragment

import android.os.Bundle
import android.view.View
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.isCollected
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version.ShortVideoSelectionDialogFrag
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.router.mine
import com.torbedor.base.utils.UiUtil
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.UpdatePlayVM
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.dialog.dialog.TouFangDialog
import com.torbedor.shortplay.player.utils.getPlayerViewModel
import com.torbedor.shortplay.player.utils.PageComputeHelper
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import kotlin.math.abs
import org.json.JSONObject

// This file shows part 1 of 11 of the EpisodesDetailsFeedFragment class. This part holds its
// constants and state fields, and the recommendation, collection, speed-set, message-clearing
// and click-tracking helpers.
// Members used here, declared in other parts:
//   private fun showEpisodesDialog()
//   fun curVideoModel(logMsg: String? = null): ExternalVideoModel
//   inner class OnStartPlayProxy
//   class VideoQuality
@Route(path = "/main/feed/player/videoDetailsSetFeed")
@Module("feed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {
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
        private const val CLEAR_SCREEN = "clear"
        private const val ADD_END_TO_DATA = "add_end_to_data"
        private const val ADD_FRONT_TO_DATA = "add_front_to_data"
        private const val JUMP_TO_FIRST_PAGE = "jump_to_first_page"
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
    }

    private var fromScene = "其他"
    private var fromPage: Int = 0
    private var videoModel: VideoModel? = null


    private var originalVideoId: Int = 0
    private var isGotoPay = false
    private var isManualStart = false
    private var videoProgress: Long = 0

    private lateinit var updatePlayVM: UpdatePlayVM
    private var episodeSelDialog: ShortVideoSelectionDialogFrag? = null
    private var isDialogTFShowing: Boolean = false
    private var isDialogShowing: Boolean = false

    // 标识是否是抖音
    private var isDouYin = false

    private var currentPlayId: Int = 0
    /**
     * Last playId seen by aboutRecommend; compared with currentPlayId to detect a drama switch.
     */
    private var prePlayId: Int = 0

    private var currentPosition: Int = 0
    private var videoCount = 0
    private var videoInfo: Bundle? = null

    private var isRecommendHasShow = false
    private var jumpType: String? = null
    private var isVip = false
    private var isTF = false

    private var currentVideoModel: ExternalVideoModel? = null

    // 当前播放剧集的排序方式
    private var currentVideoSort = 1
    private var exitRecommendShow = false
    private var exitRecommendList: List<PlayEndRecommendBean.RecommendBean>? = null
    private var isFirstStartPlay = true

    private var isLogin = false

    private val fromSceneMap = mutableMapOf<String, String>()

    private var enterTime = 0L

    private var lastClickTime = 0L

    // 是否首次seek
    private var firstSeek = true

    private var pushType = -1
    private var forceOrder = false
    private var hasSyncVideoData: Boolean? = false

    private var touFangClickTime: String = ""

    private var autoShowChargePageSet = mutableSetOf<String>()

    /**
     * Cleared in aboutRecommend each time the current playId changes.
     */
    private var playErrorRetrySet = mutableSetOf<String>()

    private val videoQuality = VideoQuality()

    private val onStartPlayProxy = OnStartPlayProxy()

    // 防重复点击地弹出选集弹窗
    private val svSelectDialogShow: UiUtil.SingleClick = UiUtil.SingleClick { showEpisodesDialog() }

    private var toufangCurrent: String = ""
    private var toufangStatus: String = ""

    private val set = HashSet<Int>()
    private var isHandlingStartPlayEvent = false
    private var isHandlingPausePlayEvent = false
    private var toufangDialog: TouFangDialog? = null

    /**
     * 根据当前视频设置倍速相关按钮的显示状态
     * @param item 当前视频
     */
    private fun changeSpeedSetUIStatus(item: VodItem) {
        // Once detached, activity is null and the views cannot be touched.
        if (!isAdded) {
            return
        }

        val activity =
            activity as? EpisodesSetPlayActivity ?: return
        val externalVideoModel =
            if (item is ExternalVideoModel) item as? ExternalVideoModel else null
        // 不可播放时隐藏倍速设置
        var hideSpeedSet = !(externalVideoModel != null && externalVideoModel.canPlay == 1)
        // 外部视频按 sourceType 决定是否隐藏
        if (externalVideoModel != null) {
            // This overwrites the canPlay result, so for an ExternalVideoModel only sourceType
            // decides: 2 hides, anything else shows. Any other VodItem always hides the speed
            // controls.
            hideSpeedSet = externalVideoModel.sourceType == 2
        }
        activity.hideSpeedSet(hideSpeedSet)
        activity.hideSpeedPop()
        activity.threePointBtn()?.visibility = if (hideSpeedSet) View.GONE else View.VISIBLE
    }

    /**
     * 同步当前剧的播放信息与分页数据，必要时移除中插广告并触发完播推荐
     */
    private fun aboutRecommend(isPlayNext: Boolean, item: VodItem?) {
        // Items that are not VideoModel leave all play and page state unchanged.
        if (item !is VideoModel) {
            return
        }
        // If the item carries no playId, the previous currentPlayId is kept.
        item.collectionInfo?.playId?.toInt()?.let { currentPlayId = it }
        mViewModel?.currentPlayId = currentPlayId
        mViewModel?.currentPageData = mViewModel?.playIdForPageData?.get(currentPlayId)
            ?.get(PageComputeHelper.getPage(item.collectionInfo?.order!!))
        val type: Int? = mViewModel?.currentPageData?.fee_mode
        LOG.E("中插信息流广告_", " aboutRecommend 获取获取当前剧模式？ $type")
        LOG.E("中插信息流广告_", "当前是否是付费付费模式 ？ ${isFee()}")
        // Runs on every call whenever the page's fee_mode is 1, unlike the isFee() check below,
        // which runs only when the drama changes.
        if (mViewModel?.currentPageData?.fee_mode == 1) {
            LOG.E("中插信息流广告_", "当前是付费模式，需要去去掉视频流中广告")
            removeInsertedMiddleAd()
        }
        // A different playId from the last call is treated as entering a new drama. The count,
        // selection dialog data, immerse state and error-retry set are all reset once per drama.
        if (prePlayId != currentPlayId) {
            mViewModel?.currentVideoCount = item.collectionInfo?.currentCount ?: 0
            prePlayId = currentPlayId
            mViewModel?.refreshDialogData()

            PlayImmerseLBlock.setImmerseState(false)
            playErrorRetrySet.clear()
            LOG.E("中插信息流广告_", "当前是否是付费付费模式 ？ ${isFee()}")
            if (isFee()) {
                LOG.E("中插信息流广告_", "当前是付费模式，需要去去掉视频流中广告")
                removeInsertedMiddleAd()
            }
            // prePlayId was just set to currentPlayId, so this check really means the new playId
            // is non-zero. For example, moving from drama 5 to drama 7 with isPlayNext set shows
            // the toast, while landing on an item with no playId never does.
            if (isPlayNext && prePlayId != 0) {
                ToastUtil.centerShow("当前内容已播完,为你推荐下一个短剧")
            }
        }
        // 当前剧为最后播放的剧且离当前集数不超过5集时，触发完播推荐
        if (currentPlayId == mViewModel?.lastPlayId) {
            val collectionInfo = item.collectionInfo
            // abs() makes this fire on either side of currentCount. With currentCount 50, orders
            // 45 to 55 trigger it. It fires again on every call while in that range.
            if (collectionInfo != null && abs(collectionInfo.order - collectionInfo.currentCount) <= 5) {
                mViewModel?.triggerEndRecommend(currentPlayId, currentVideoModel?.collectionInfo?.playName)
            }
        }
    }

    /**
     * 一键收藏
     */
    private fun autoCollect() {
        // Runs 500 ms later on the current handler, so clearMsg() cancels it if called within that
        // window.
        HandlerUtil.getCurrHandler().postDelayed({
            var data = videoSceneview?.pageView()?.currentChildManager
            // Items with sourceType 2 are read from curLightManager instead of
            // currentChildManager.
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
        val handler = HandlerUtil.getCurrHandler()
        handler.removeCallbacksAndMessages(CLEAR_SCREEN)
        handler.removeCallbacksAndMessages(JUMP_TO_FIRST_PAGE)
        handler.removeCallbacksAndMessages(ADD_END_TO_DATA)
        handler.removeCallbacksAndMessages(ADD_FRONT_TO_DATA)
        // Passing null removes every pending callback and message on this handler, not just those
        // tagged with the four tokens above. That includes the delayed autoCollect runnable.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 完播页推荐短剧点击埋点
     */
    private fun clickRecommend(playId: Int, playName: String) {
        TrackUtils.track(
            mViewTrack, "click_wanbo_content", JSONObject().apply {
                // putIfAbsent keeps the first value for a key, so these fields are set once per
                // event object.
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

}
