package com.torbedor.shortplay.player.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.ListDiffCallbackFactory
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version.ShortVideoSelectionDialogFrag
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.IEpisodesItemData
import com.torbedor.base.utils.UiUtil
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.UpdatePlayVM
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.block.PlaySpeedBlockNew
import com.torbedor.shortplay.player.mini_video.MiniWin
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.APPImpl
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.db.SPHelperTemp

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    companion object

    private val onStartPlayProxy = OnStartPlayProxy()

    private val videoQuality = VideoQuality()


    private var jumpType: String? = null

    private lateinit var updatePlayVM: UpdatePlayVM

    private var currentPosition: Int = 0

    private var currentVideoModel: ExternalVideoModel? = null

    private var episodeSelDialog: ShortVideoSelectionDialogFrag? = null

    private var enterTime: Long = 0L

    //当前id
    private var currentPlayId: Int = 0

    //是否是推荐页
    private var isRecommendHasShow: Boolean = false

    //投放相关参数
    private var isTF: Boolean = false //投放状态相关

    private var currentVideoSort = 1

    private var isFirstStartPlay = true
    /**
     * Reading either lateinit field before its setter runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toufangCurrent: String
    private lateinit var toufangStatus: String
    private var touFangClickTime: String = ""
    private var lastClickTime: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Must be created before onResume, which reads the lateinit updatePlayVM.
        updatePlayVM = ViewModelProvider(this).get(UpdatePlayVM::class.java)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        APPImpl.clearInTouFangMode()
        clearMsg()
        // Resets the re-entry flags so no handler stays blocked.
        isHandlingPausePlayEvent = false
        isHandlingStartPlayEvent = false
        super.onDestroy()
        toufangBack()

        videoQuality.destroy()
        val dialog = episodeSelDialog
        // The dialog is dismissed and released only while it is showing.
        if (dialog != null && UiUtil.isShowing(dialog)) {
            episodeSelDialog?.dismiss()
            episodeSelDialog = null
        }
    }

    override fun onError(type: Int, msg: String, errCode: Int) {
        super.onError(type, msg, errCode)
        // Type 1 reports a start-play failure and type 2 a first-frame failure; any other type is
        // only passed on to processPlayErrorIfNeed.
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
        if (!isTF) return
        touFangEvent("task_toufang_fistframeplay", "success")
        // The play id and click time are stored only in TF mode and only when the model carries a
        // play id.
        model?.collectionInfo?.playId?.let { playId ->
            SPHelperTemp.getInstance().setString("EXTRA_PLAY_VIDEO_ID", playId)
            SPHelperTemp.getInstance()
                .setString("EXTRA_TOUFANGCLICKTIME", touFangClickTime)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
        // Acts only once scrolling settles, not on every drag or settling state.
        if(state == ViewPager2.SCROLL_STATE_IDLE){
            if (isRecommendHasShow) {
                if (mViewModel != null
                    && mViewModel?.isCurrentItemRecommend(currentPosition) == false
                ) { //下一个不是推荐页
                    if(!PlayImmerseLBlock.isImmerseState()){
                        showFloat()
                    }
                    // The recommend item is removed after the user has left it, and the reference
                    // is cleared so it is removed only once.
                    mViewModel?.removeItemByPosition(mViewModel?.getCurrentRecommendData()?.value)
                    mViewModel?.getCurrentRecommendData()?.value = null
                    isRecommendHasShow = false
                }
            }
        }
    }


    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // While the view model is still on its first load, selection events are ignored, so
        // currentPosition keeps its old value.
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
        // Items that are not ExternalVideoModel stop here, leaving currentVideoModel and
        // currentVideoSort unchanged.
        val videoModel = item as? ExternalVideoModel ?: return
        currentVideoModel = videoModel
        currentVideoSort = videoModel.collectionInfo?.order!!
        tryLoadBeforePage(videoModel)

        videoQuality.onPageSelected(videoModel, currentPosition)

    }


    override fun onPause() {
        super.onPause()
    }

    private var isHandlingPausePlayEvent: Boolean = false
    private var isHandlingStartPlayEvent: Boolean = false
    /**
     * Guards against re-entry: if super.onPausePlay raises another pause callback on this thread,
     * the nested call returns at once; finally clears the flag even when a step throws.
     */
    override fun onPausePlay(item: VideoModel?, progress: Long) {
        if (isHandlingPausePlayEvent) return
        isHandlingPausePlayEvent = true
        try {
            super.onPausePlay(item, progress)
            recordCollection(item)
            val videoModel = item as? ExternalVideoModel
            // Marks the item to resume from the paused progress the next time it is played.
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
        // Sends the current play id and episode order on every resume.
        currentPlayId.let { updatePlayVM.updatePlay(it.toString(), currentVideoSort) }

    }


    override fun onStartPlay(model: VideoModel?, progress: Long, duration: Long) {
        // The proxy decides whether and when the base onStartPlay runs.
        onStartPlayProxy.onStartPlayNow(model, progress, duration) {
            super.onStartPlay(model, progress, duration)
        }
    }

    override fun onStop() {
        super.onStop()
        // The player is unbound only when feed sync was active, and the flag is cleared so a later
        // stop does not unbind again.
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
            // When the last loaded episode's order equals currentCount, load-more is turned off;
            // e.g. order 30 of 30. A null collectionInfo leaves load-more as it was.
            if (collectionInfo.currentCount == collectionInfo.order) {
                videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
            }
        }
    }

    private fun clearScreenCount() {
    }


    override fun getContentType() = 1

    private fun getPageSize(): Int = 30

    override fun isSupportMiddleAd() = true

    override fun autoGoNext() = true

    override fun getPageType() = "play"

    override fun getPageName() = "播放页"

    override fun delayLoadData(): Boolean {
        return true
    }

    override fun isDelayInitBottomBanner() = true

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
     * Episode items count as the same when both play id and order match; other item types fall
     * back to the default comparison.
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

    override fun getSceneType() = 2
    fun trackPlayContentClick(
        position: String,
        content: String,
    ) {
        HandlerUtil.getCurrHandler().post {
        }
    }

    override fun trackShow() {
        HandlerUtil.getCurrHandler().postDelayed({
        }, 1500)
    }

    override fun videoPlayerStartReal() {
        // && binds tighter than ||, so WINDOW_CLICK switches play regardless of isFromFeed, while
        // FEED_CLICK needs isFromFeed() to be true.
        if (getMViewModel()?.isFromFeed() == true && jumpType == "FEED_CLICK" || jumpType == "WINDOW_CLICK")
            videoSceneview?.pageView()?.changePlay(videoSceneview?.pageView()?.getPageName()!!)
    }

}
