package com.torbedor.shortplay.player.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import com.torbedor.app.host.api.isDebug
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.IMine
import com.torbedor.base.utils.FeatureLog
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.ui.activity.InstanceState
import com.torbedor.shortplay.player.utils.DialogFrequencyController
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp

@Route(path = "/main/feed/player/videoDetailsSetFeed")
@Module("feed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {
    private var currentPlayId = 0
    private var prePlayId = 0
    private var originalVideoId = 0
    private var jumpType: String? = null

    // 是否正在显示弹窗
    private var isDialogShowing = false

    // 是否由投放启动
    private var isTF: Boolean = false

    private var isDouYin = false

    private var lastClickTime: Long = 0

    private var videoModel:VideoModel? = null

    private var videoInfo: Bundle? = null

    private var videoProgress: Long = 0
    private var fromPage = 0
    private var fromScene: String = "其他"

    private var currentVideoSort = 1
    private var isFirstStartPlay = true
    private var pushType = -1
    private var touFangClickTime: String = ""

    //是否强制进播放页的指定位置
    private var forceOrder = false

    companion object {

    }

    fun handleNewIntent(intent: Intent) {
        val bundle = intent.getBundleExtra("videoInfo")
        if (null == bundle) {
            return
        }
        // An empty from_scene is treated the same as a missing one.
        fromScene = bundle.getString("from_scene") ?: "其他"
        if (fromScene.isEmpty()) fromScene = "其他"
        // Choose-episode and switch-play intents return early, so a new intent carrying either
        // flag never reaches the toufang check below.
        if (bundle.getBoolean("action_choose_episodes", false)) {
            //跳转到选中的集数
            val videoSortNew = intent.getIntExtra("VIDEO_SORT", -1)
            // The default of -1 means no sort was passed; only positive sorts jump.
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
            if (it) {
                showChooseEpisodesDialogInner()
            } else {
                hideChooseEpisodesDialog()
            }
        }

        mViewModel?.chooseEpisodesDialogShowing?.observe(this) {
            onDialogShowingChanged(it, ADConstants.ID_FEEDS_CHOOSE_PLAY)
        }

        mViewModel?.loadMoreEvent?.observe(this) {
            onLoadMoreEvent(it)
            // Runs only for push type 19 once at least 10 items are loaded. It re-enables load
            // more, jumps to videoSortNew, then clears the push type so this happens once.
            if (pushType == 19) {
                if (dataCount >= 10) {
                    val smartRefreshLayout =
                        videoSceneview?.smartRefreshLayout
                    smartRefreshLayout?.setNoMoreData(false)
                    gotoOrder(videoSortNew)
                    mViewModel?.removePushType()
                    pushType = -1
                }
            }
        }
        mViewModel?.playChooseOrder?.observe(this) {
            gotoOrder(it)
        }
        mViewModel?.playRecordOrder?.observe(this) {
            gotoOrder(it)
        }
        //续播弹窗
        mViewModel?.currentRecommendData?.observe(this) { recommendBean ->
            if (recommendBean.data?.historyData != null && recommendBean.data?.historyData?.playId?.isNotEmpty() == true) {
                // A non-numeric history playId becomes 0. prePlayId and videoInfo are updated
                // together, so later reads of KEY_PLAY_ID see the new id.
                currentPlayId = recommendBean.data?.historyData?.playId?.toIntOrNull() ?: 0
                prePlayId = currentPlayId
                videoInfo?.putInt(Constance.KEY_PLAY_ID, currentPlayId)
            }
        }
        //退出弹窗
        mViewModel?.exitRecommendData?.observe(
            this
        ) { recommendBean: PlayEndRecommendBean ->
            if (recommendBean.data != null) {
                recommendBean.data?.page = "feed_exit_recommend"
                recommendBean.data?.from_page = "feed"
                // The back press is dispatched first, then the exit dialog is shown.
                onBackPressed()
                showExitRecommendDialog(recommendBean)
            }
        }
        //剧末弹窗
        mViewModel?.jumpToNewPlay?.observe(this) { data ->
            val bundle = Bundle()
            bundle.putInt(Constance.KEY_SOURCE_TYPE, sourceType)
            bundle.putInt(Constance.KEY_SHELF_ID, videoInfo?.getInt(Constance.KEY_SHELF_ID)!!)
            bundle.putInt(
                Constance.KEY_MAX_AVAILABLE_INDEX,
                videoInfo?.getInt(Constance.KEY_MAX_AVAILABLE_INDEX)!!
            )
            bundle.putSerializable(Constance.KEY_PG, data.pg)
            bundle.putInt(Constance.KEY_PLAY_ID, data.video_id)
            bundle.putInt(Constance.KEY_VIDEO_SORT, data.order_index)
            bundle.putInt(Constance.KEY_FROM_PAGE, fromPage)
            bundle.putSerializable(Constance.KEY_TRACK, data.ttsource)
            // The original id comes from videoInfo's KEY_PLAY_ID, which the continue-play observer
            // keeps in step with currentPlayId.
            bundle.putInt(Constance.KEY_ORIGINAL_VIDEO_ID, videoInfo!!.getInt(Constance.KEY_PLAY_ID))
            // forceOrder and jumpType are set before the new feed fragment starts.
            forceOrder = true
            jumpType = "AUTO"
            BaseFragmentActivity.startFragment(
                activity,
                Constance.ROUTE_PATH_EPISODES_DETAILS_RECOM_FEED,
                bundle
            )
            mViewModel?.hideRecommendContent()
        }

        //划走下一个视频
        mViewModel?.swipeToNext?.observe(this) {
            clickNext(it, false)
        }
        //充值
        mViewModel?.recharge?.observe(this) {
            mViewModel?.externalVideoModel = it
            mViewModel?.getRechargeConfig()
        }
        //充值弹窗
        mViewModel?.showUnLockPage?.observe(this) {
            mViewModel?.externalVideoModel?.let { it1 -> unLockPlayEnd(it, it1) }
        }
        //点击充值item
        mViewModel?.chargeClick?.observe(this) {
            pause()
        }
        //点选集权益
        mViewModel?.chooseEpisodesTitleClick?.observe(this) {
            if (mViewModel!!.isFandom()) {
                val chooseEpFandomToastView = chooseEpFandomToast
                val tvTitle =
                    chooseEpFandomToastView.findViewById<TextView>(R.id.tv_title)
                val tvSub =
                    chooseEpFandomToastView.findViewById<TextView>(R.id.tv_sub_title)
                val videoSortNew =
                    videoSortNew
                val chooseEpFreeEp = chooseEpFreeEp
                val endPlayOrder = mViewModel!!.endPlayerOrder
                // With endPlayOrder 10 and videoSortNew 15, the gap of 5 is in range, so the title
                // ends with "先解锁，追剧5" and the subtitle is hidden. With videoSortNew 30 or 10 the
                // other text shows and the subtitle is visible.
                tvTitle.text =
                    "第" + chooseEpFreeEp + "集" + (if (videoSortNew > endPlayOrder && videoSortNew < endPlayOrder + 20) "先解锁，追剧" + (videoSortNew - endPlayOrder) else "成为fan，追得快")
                tvSub.visibility = if (videoSortNew > endPlayOrder && videoSortNew < endPlayOrder + 20) View.GONE else View.VISIBLE
            }
        }
        //更新选集信息
        mViewModel?.updateVideoModels?.observe(
            this, Observer<ArrayList<*>?> { data: ArrayList<*>? ->
                updateVideoModel(data as ArrayList<VideoSortModel>?)
                refreshChooseEpisodesTitle()
            } as Observer<ArrayList<VideoModel>>)

        mViewModel?.feeModel?.observe(
            this, Observer { integer: Int? ->
                val number = integer ?: 0
                // A fee model of 30 is passed on as 15; any other value, or 0 for null, passes
                // unchanged.
                updateFieldModelStatus(if (number == 30) 15 else number)
            }
        )
        getSdkSeriesData()
        // For push type 19 the current play is collected on start.
        if (pushType == 19) {
            mViewModel?.collect(currentPlayId.toString())
        }
        // 退出推荐弹窗，间隔七天
        val currentTimeMillis = System.currentTimeMillis()
        val dis = currentTimeMillis - SPHelperTemp.getInstance().getLong("sp_key_exit_recommend_dialog_show_time", 0)
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in Int. A missing timestamp
        // reads as 0, so the gap is huge and the first exit recommend is allowed.
        val showExitRecommend = dis > 7 * 24 * 60 * 60 * 1000
        if (isDebug()) {
            LOG.I("EpisodesDetailsFeedFragment", "退出推荐弹窗 是否满足间隔：${showExitRecommend}，间隔时长： $dis ,上次弹窗时间：${SPHelperTemp.getInstance().getLong("sp_key_exit_recommend_dialog_show_time", 0)}")
        }
        val ab: IABConfigProvider? = IABConfigProvider.getOrNull()

        // When the AB flag is on, the once-per-day check replaces the seven-day gap. The seven-day
        // rule applies only when the flag is off or no provider exists.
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
        arguments?.let {
            var id = it.getString("episodesId")
            // A missing or non-numeric episodesId leaves currentPlayId at 0.
            currentPlayId = id?.toIntOrNull()?:0

            mViewModel?.chainIds?.put(currentPlayId,it.getString("request_id"))
            prePlayId = currentPlayId
            originalVideoId = it.getBundle("videoInfo")?.getInt(
                "original_video_id"
            ) ?: currentPlayId
            // getInt returns 0 for a missing key when the bundle exists, so the elvis fallback
            // alone does not cover that case. Zero also falls back to currentPlayId.
            if(originalVideoId==0){
                originalVideoId = currentPlayId
            }
            // VIDEO_SORT below 1, or missing, starts at episode 1. For example, 0 or -1 become 1.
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
            if(it.getSerializable("videoModel")!=null) videoModel = it.getSerializable("videoModel") as VideoModel
            //获取参数 不一定存在
            setVideoProgress((it.getBundle("videoInfo") ?: Bundle()).getLong("feed_now_video_progress", 0))
            FeatureLog.MiniWin.logD("通过 intent 传递的进度为 : $videoProgress")

            val toufang =videoInfo?.getString("EXTRA_TOUFANG")
            if (toufang == "toufang") {
                mViewModel?.isTF = true
                this.isTF = true
                // 获取点击投放时间
                touFangClickTime = videoInfo?.getString("EXTRA_TOUFANGCLICKTIME", "0") ?: "0"
                touFangEvent("task_toufang_openplay", "success")
            }

        }

        FeedPlayerViewModel.getViewModel(this)?.seekbarDrag?.observe(this) { b: Boolean ->
            //当正在拖动进度条并且面板可见时隐藏面板
            if (b && View.VISIBLE == chooseEpisodesPage.visibility) {
                hideChooseEpisodesDialog()
                isDialogShowing = false
            }
        }

        this.videoSceneview?.pageView()?.setListDiffCallbackFactory(object :
            PlayerListDiffCallback.Factory {
            override fun build(
                context: Context,
                oldModelList: List<VideoModel>?,
                newModelList: List<VideoModel>
            ): DiffUtil.Callback {
                return VideoDiffCallback(oldModelList, newModelList)
            }
        })
    }

    fun instanceState(): InstanceState {
        // The position is 0 when there is no player.
        return InstanceState(currentPlayId.toString(), currentVideoSort, videoView()?.player()?.currentPosition ?: 0 , originalVideoId.toString())
    }

    /**
     * Returns false only when the provider exists and the feed dialog flag is on.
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

    fun onBack() {
        // 正在显示弹窗时忽略返回
        if (isDialogShowing) return
        // 两次返回间隔少于500毫秒时忽略
        val now = System.currentTimeMillis()
        // A press within 500 ms of the last accepted one is dropped. Presses ignored while a
        // dialog shows do not move lastClickTime.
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
        // Only the last loaded item is checked; when its currentCount equals order, load more is
        // switched off.
        val collectionInfo = it?.last()?.collectionInfo
        collectionInfo?.let {
            if (it.currentCount == it.order) {
                videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
            }
        }
    }

    fun miniWinRecommend(theaterId: Int, name: String) {
        mViewModel?.miniWinRecommend(theaterId, name)
    }

}
