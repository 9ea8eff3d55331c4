package com.torbedor.shortplay.player.ui.fragment

import android.text.TextUtils
import androidx.lifecycle.lifecycleScope
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.PageRecordSp
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.imageloader.ZYImageLoader
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.utils.PageComputeHelper
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.extension.getDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    /**
     * Episode sort starts at 1, not 0.
     */
    private var currentVideoSort: Int = 1
    private var currentVideoModel: ExternalVideoModel? = null
    private var videoProgress: Long = 0
    private var isLogin = false
    private var isTF = false


    private var isVip = false
    private var currentPlayId: Int = 0

    private var exitRecommendList: List<PlayEndRecommendBean.RecommendBean>? = null


    private var jumpType: String? = null

    // 自动弹出了购买页的集数列表
    private var autoShowChargePageSet: MutableSet<String> = mutableSetOf()
    private var playErrorRetrySet: MutableSet<String> = mutableSetOf()

    private fun onVideoIndexesUpdated(indexes: ArrayList<Int>?) {
        // A null index list refreshes nothing.
        indexes?.forEach {
            videoSceneview?.pageView()?.updateUrl(it)
        }
    }

    /**
     * A null fee model changes nothing. Free dramas get the bottom banner, and paid ones drop
     * pending and shown middle ads.
     */
    private fun onFeeModelChanged(feeModel: Int?) {
        feeModel?.let {
            adMiddleFeedViewModel.feeModel = it
            setCurrentFeeModel(it)
            LOG.E("播放器底通广告_", "当前是否为付费剧 ？${isFee}")
            if (!isFee) {
                //底部banner广告
                initBottomBanner()
            } else {
                //移除正在请求及已展示的广告
                removeInsertedMiddleAd()
            }
        }
    }

    private fun initUserStatus() {
        isLogin = account().isLogin
        val vip = account().getPrivilegeInfo()
        isVip = vip?.isVip() == true
    }

    private fun onScreenVisibleChanged(isVisible: Boolean) {
        if (isVisible) {
            // Removes only callbacks posted with the "clear" token, cancelling a pending screen
            // clear.
            HandlerUtil.getCurrHandler().removeCallbacksAndMessages("clear")
        } else {
            clearScreenCount()
        }
    }

    private fun isJumpFromRecommendPage(): Boolean {
        // Both conditions are required: a "FEED_CLICK" jump type alone is not enough.
        return jumpType == "FEED_CLICK" && isLastRecommendFragment()
    }

    /**
     * 上一个fragment是否是推荐页
     */
    private fun isLastRecommendFragment(): Boolean {
        // Both positions default to 0 when unrecorded. The result is true only when the main tab
        // is 0 and the play-collect tab is 1.
        var bool = false
        val mainTabPos = PageRecordSp.getInt("MAIN_ACTIVITY_TAB_POS", 0)
        LOG.D("hycoon", "mainTab pos:" + mainTabPos)
        if (mainTabPos == 0) {
            val playTabPos = PageRecordSp.getInt("PLAY_COLLECT_TAB_FRAGMENT_TAB_POS", 0)
            LOG.D("hycoon", "playTabPos pos:" + playTabPos)
            if (playTabPos == 1) {
                bool = true
            }
        }
        return bool
    }

    private fun login() {
        val service = IMainProvider.insOrNull()
        service?.showHalfLoginDialog()
    }

    private fun onRecommendWindowContentEvent(
        eventName: String,
        recommendBean: PlayEndRecommendBean.RecommendBean
    ) {
        // Posted to the handler, so currentVideoModel is read when the message runs, not when the
        // event fired. putIfAbsent keeps the first value for each key.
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
        HandlerUtil.getCurrHandler().post {
            val properties = JSONObject()
            currentVideoModel?.let {
                properties.putIfAbsent("main_juji_name", it.collectionInfo?.order?.toString())
                properties.putIfAbsent("main_juji_id", it.juJiId)
                properties.putIfAbsent("main_duanju_id", it.collectionInfo?.playId)
                properties.putIfAbsent("main_duanju_name", it.collectionInfo?.playName)
                // Recommendation fields are added only when currentVideoModel is non-null.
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
        lifecycleScope.launch(Dispatchers.IO) {
            exitRecommendList?.forEach {
                // Checked per item, so detaching part way stops the remaining cover preloads on
                // this IO coroutine.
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
     * Only error codes in errorCodeSet are handled. Each episode is retried once, keyed as
     * "playId_order". Once more than two episodes have been retried, the whole page holding the
     * current sort is refreshed instead, and the set is never cleared here.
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
                // The key is recorded even when order is null and no refresh was sent, so that
                // episode is never retried.
                if (!playErrorRetrySet.contains("${it.collectionInfo?.playId}_${it.collectionInfo?.order}")) {
                     it.collectionInfo?.order?.let { order ->
                         mViewModel?.refreshEpisodesByOrder(currentPlayId.toString(), arrayListOf(order))
                     }
                    playErrorRetrySet.add("${it.collectionInfo?.playId}_${it.collectionInfo?.order}")
                }
            }
        }
    }
    private fun recordCollection(item: VideoModel?) {
        // Code and sort are written independently, so a null playId leaves the previously stored
        // code next to the new sort.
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
    private fun requestRecord() {
        mViewModel?.getPlayRecord(currentPlayId, currentVideoSort)
    }
    private fun setTouFangData(videoModel: VideoModel?){
        // Tracking events fire only for the isTF entry.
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
     * Returns true whenever this episode's key is in the set, even if no child manager exists to
     * receive the event. The whole set is cleared only when the event is delivered.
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
}
