/*
 * Adds incentive floats and ads on top of BaseFeedFragment's playback and paging callbacks.
 * Playback events start and stop a DurationTimer, which times the daily coin task, and a
 * DurationTrack, which times each video stay. The same events start and stop timing in
 * CoinTaskViewModel, GoldTaskViewModel and the cash float. Task state comes back through LiveData
 * observers set up in initCoinTaskViewModel, which create the coin, gold and cash floats on demand
 * inside the host window's FrameLayout tagged FLOAT_PARENT_TAG, reusing any float already found
 * there by tag. A per-video countdown marks a video as eligible, and the next upward page
 * selection charges it to SlideUpTaskManager; middle-feed, bottom-banner and anchor ads are wired
 * in onViewCreated and fed page and lifecycle events.
 */
package com.torbedor.shortplay.player.ui.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.bytedance.playerkit.player.Player
import com.bytedance.playerkit.player.volcengine.VolcPlayer
import com.tencent.mmkv.MMKV
import com.torbedor.ad.api.AdProxy
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.track.doTrackEvent
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.guanyue.ad.middle.feed.AdMiddleFeedItemDelegate
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.router.mine
import com.torbedor.eva.web.api.webProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.cash.CashFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashFloatView
import com.torbedor.incentive.redpackage.cash.CashNumFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashNumFloatView
import com.torbedor.incentive.redpackage.floatView.AvatarFloatView
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.floatView.GoldFloatView
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.PopUpManager
import com.torbedor.incentive.redpackage.floatView.coinTask.SlideUpTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldRewardViewInfo
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.DurationReportViewModel
import com.torbedor.shortplay.feed.viewmodel.SubscriberWrapper
import com.torbedor.shortplay.feed.viewmodel.UserInfo
import com.torbedor.shortplay.feed.viewmodel.VideoStatusVM
import com.torbedor.shortplay.player.ad.AdMiddleFeedViewModel
import com.torbedor.shortplay.player.ad.AnchorAdViewModel
import com.torbedor.shortplay.player.ad.BottomBannerAdBlock
import com.torbedor.shortplay.player.bean.PoPEventBean
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.ui.APPImpl
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.clickEventName
import com.torbedor.shortplay.player.ui.login.LoginGuidanceData
import com.torbedor.shortplay.player.ui.login.LoginGuidanceDelegate
import com.torbedor.shortplay.player.ui.showEventName
import com.torbedor.shortplay.player.utils.DurationTimer
import com.torbedor.shortplay.player.utils.DurationTrack
import com.torbedor.shortplay.player.utils.TaskCompletionHelper
import com.torbedor.shortplay.player.utils.track
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.livedatabus.LiveDataBus
import com.torbedor.web.business.utils.ThirdWebUtil
import org.json.JSONObject

/**
 * Observes the host activity's lifecycle through onStateChanged. It registers in initView and
 * unregisters on the activity's ON_DESTROY, separately from this fragment's own onResume and
 * onPause.
 */
abstract class BaseRedPackAndAdFragment<M : AbsFeedViewModel> : BaseFeedFragment<M>(),
    LifecycleEventObserver {

    companion object {
        val TAG = "BaseRedPackAndAdFragment"
        /**
         * Key written with the value "slide_up" to the MMKV store named by
         * MMKV_CONFIG_NAME_H5_TASK in onSlideUpClick, just before the welfare half page is opened.
         */
        const val SCROLL_TO_TASK = "scroll_to_task"
        private const val MMKV_CONFIG_NAME_H5_TASK = "h5_task"
        const val TAG_FEEDBACK = "tag_feedback"
        const val TAG_ADD_LIMIT = "tag_add_limit"

        /** The tag of the host's FrameLayout the floats are put in (the main page's and the episode player's). */
        const val FLOAT_PARENT_TAG = "tag_main_float_parent"

    }

    /**
     * Milliseconds passed to DurationTimer.uploadDuration in two cases: when coin progress is
     * exactly 90 on the last task, and when the cash float asks for an upload. A user click
     * uploads with 0 instead.
     */
    private val DURATION_BUFFER = 2000L
    /**
     * The float references below are looked up by tag in the activity's decor view before a new
     * view is created. A float left there by another fragment of the same activity is therefore
     * reused rather than duplicated.
     */
    private var mFloatView: AvatarFloatView? = null
    private var goldFloatView: GoldFloatView? = null
    private var cashFloatView: CashFloatView? = null
    private var cashNumFloatView: CashNumFloatView? = null
    private var mFollowView: FrameLayout? = null
    /**
     * Times the daily coin task: getTodayDuration feeds coin and cash progress, and each tracked
     * slice is reported through onTrackTime. Created in initData.
     */
    private var duration: DurationTimer? = null
    /**
     * Times the stay on the current video and reports it through trackTime when stopped. Also
     * backs getPlayTime.
     */
    protected var durationTrack: DurationTrack? = null
    val goldRewardViewInfo = GoldRewardViewInfo()

    /**
     * While true, the next syncFloatProgress syncs coin progress from today's duration rather than
     * from APPImpl's stored progress, and passes true as the near-finish flag. Set again on onStop
     * and on the activity's ON_RESUME, and cleared after each sync.
     */
    private var forceSyncDuration = true

    private var currentVideoTotalPlayTime: Long = 0
    /**
     * Manager of the coin (avatar) float; isShowing gates isCoinShouldShow, and tempForceHide
     * removes the coin float once every task is rewarded.
     */
    private var floatManager: FloatManager? = null
    /**
     * Manager of the gold float; onResume compares its isShowing with the stored
     * goldFloatRemainder to decide whether to hide the gold float or request it.
     */
    private var goldFloatManager: FloatManager? = null

    /**
     * The coin float takes priority when both floats are visible, and the cash float is never
     * returned. When neither is visible, countdown and orientation updates aimed at the current
     * float are skipped.
     */
    fun getCurrentFloatView(): BaseFloatView? {
        if (mFloatView?.visibility == View.VISIBLE) {
            return mFloatView
        } else if (goldFloatView?.visibility == View.VISIBLE) {
            return goldFloatView
        }
        return null
    }

    /**
     * currentItem is updated in onPageSelected for non-null data, and copied to preVodItem when
     * scrolling goes idle. This lets a move from a non-VideoModel page (such as an ad item) onto a
     * video trigger a float position refresh.
     */
    private var preVodItem: VodItem? = null
    private var currentItem: VodItem? = null
    private var bottomBannerAdBlock: BottomBannerAdBlock? = null

    /**
     * Activity-scoped, so every fragment of the same activity shares one instance. The first
     * access before the fragment is attached throws the NullPointerException below.
     */
    private val coinTaskViewModel: CoinTaskViewModel by lazy {
        ViewModelProvider(
            activity
                ?: throw NullPointerException("null cannot be cast to non-null type androidx.fragment.app.FragmentActivity")
        ).get(CoinTaskViewModel::class.java)
    }

    private val COIN_FLOAT_VIEW_TAG = "coin_float_view_tag"
    private val FOLLOW_FLOAT_VIEW_TAG = "follow_float_view_tag"
    private val GOLD_FLOAT_VIEW_TAG = "gold_float_view_tag"

    internal val goldTaskViewModel: GoldTaskViewModel by lazy {
        ViewModelProvider(
            activity
                ?: throw NullPointerException("null cannot be cast to non-null type androidx.fragment.app.FragmentActivity")
        ).get(GoldTaskViewModel::class.java)
    }

    // 激励广告
    private val videoAgainAdViewModel: VideoAgainAdViewModel by lazy {
        ViewModelProvider(
            activity
                ?: throw NullPointerException("null cannot be cast to non-null type androidx.fragment.app.FragmentActivity")
        ).get(VideoAgainAdViewModel::class.java)
    }

    /**
     * Scoped to this fragment, unlike the task view models, so each feed fragment keeps its own
     * middle-ad state.
     */
    val adMiddleFeedViewModel: AdMiddleFeedViewModel by lazy {
        ViewModelProvider(this).get(AdMiddleFeedViewModel::class.java)
    }

    val middleAdItems = HashSet<VideoModel>()

    private val PLAY_TYPE = "short_play"

    /**
     * Set in onPause and consumed once in the next onResume to re-run slide-up exposure and pop
     * exposure. refreshSlideShowData(true) reads it before it is cleared.
     */
    private var isPaused = false
    var mSelectOrd = -1

    /**
     * Compared with the new position in onPageSelected to decide whether the swipe was upward.
     */
    var prePosition: Int = -1

    /**
     * Account name seen at the last onResume. It starts empty, so a logged-in user's first resume
     * already counts as an account change and resets the coin tasks.
     */
    private var accountName: String = ""

    /**
     * Length of the countdown when it was started; the ticks do not change it. onResume restarts a
     * pending countdown from this full value, not from the time that was left.
     */
    var countDownSeconds = 0

    /**
     * Video whose countdown has finished; the next upward page selection charges it once to the
     * slide-up task and clears it.
     */
    var addSlideLimitVid: String? = null
    /**
     * Main-looper handler that posts the immediate finish for zero-second countdowns. All its
     * messages are removed when playback moves to another vid.
     */
    private val handlerSlide: Handler = Handler(Looper.getMainLooper())
    private var mCountdownTimer: CountDownTimer? = null


    /**
     * Registered on the parent fragment's lifecycle in onViewCreated. It dismisses the slide-up
     * tips when the parent pauses and removes itself when the parent is destroyed; onDestroy
     * removes it too.
     */
    private val mLifecycleObserver: LifecycleObserver by lazy {
        LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                mFloatView?.dismissSlideUpTaskTips()
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                parentFragment?.lifecycle?.removeObserver(mLifecycleObserver)
            }
        }
    }


    /**
     * Both trackers are built and given their listeners before super.initData() runs.
     * DurationTimer slices go to onTrackTime for the server report, and DurationTrack stays go to
     * trackTime for event tracking and play history.
     */
    override fun initData() {
        duration = DurationTimer()
        duration?.setOnTrackTimeListener { startTimeMillis, timeMillis, duration ->
            onTrackTime(
                startTimeMillis,
                timeMillis,
                duration
            )
        }
        durationTrack = DurationTrack()
        // The listener's playTime is ignored; trackTime recomputes the stay from endTime minus
        // startTime.
        durationTrack?.setOnTrackListener { startTime, endTime, playTime, id, state ->
            trackTime(startTime, endTime, id, state)
        }
        super.initData()
    }

    protected var currentFeeModel: Int = 0


    override fun initView() {
        super.initView()
        // The flag is read from the nested "videoInfo" bundle, so a top-level EXTRA_TOUFANG
        // argument is not seen.
        val bundle = arguments?.getBundle("videoInfo")
        if (bundle?.getString("EXTRA_TOUFANG") == "toufang") {
            APPImpl.setInTouFangMode()
        }

        activity?.lifecycle?.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The activity-scoped anchor ad model is fetched before super.onCreateView builds the
        // view, so it exists by the time onViewCreated initialises it.
        anchorAdViewModel = ViewModelProvider(
            activity
                ?: throw NullPointerException("null cannot be cast to non-null type androidx.fragment.app.FragmentActivity")
        ).get(AnchorAdViewModel::class.java)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Hook for subclasses whose isDelayInitBottomBanner returns true. It does nothing until
     * onViewCreated has created bottomBannerAdBlock.
     */
    protected open fun initBottomBanner() {
        LOG.E(
            "播放器底通广告_",
            "延时初始化底通广告。"
        )
        bottomBannerAdBlock?.initBottomAdManager()
    }


    /**
     * Example: startTime 1000 and endTime 6000 give stayTime 5000 ms. That value goes to the
     * player tech trace and to the play history, while the event track receives the raw start and
     * end.
     */
    private fun trackTime(startTime: Long, endTime: Long, id: String?, isFinish: Boolean) {
        val stayTime = endTime - startTime
        LOG.E("trackTime", "stay_time $stayTime id $id isFinish $isFinish")
        durationTrack?.apply {
            track(mViewTrack, getVideoItem(), startTime, endTime, isFinish, getFromScene(getVideoItem()?.collectionInfo?.playId))
        }
        (playerTechTrace)?.pause((player()?.playerAdapter as? VolcPlayer)?.ttVideoEngine, stayTime)
        //播放记录  + 剧集id
        updatePlayDurationToHistory(stayTime)
    }

    /**
     * Scene label for the stay event; the base returns an empty string, so only subclasses give it
     * a value.
     */
    open fun getFromScene(playId: String?): String {
        return ""
    }

    protected open fun getContentType(): Int {
        return 0
    }

    /**
     * Skipped when the current item has no collection playId, so only episodes of a collection are
     * written to history.
     */
    open fun updatePlayDurationToHistory(duration: Long) {
        getVideoItem()?.collectionInfo?.playId?.let { mViewModel?.updatePlayDurationToHistory(duration, it) }
    }

    /**
     * Pause and stop both end timing with isFinished false; only onCompletion passes true.
     */
    override fun onPausePlay(item: VideoModel?, progress: Long) {
        super.onPausePlay(item, progress)
        pauseTask()

    }

    override fun onStopPlay(item: VideoModel?, progress: Long) {
        super.onStopPlay(item, progress)
        pauseTask()
    }

    fun pauseTask() {
        pauseTask(false)
    }

    /**
     * Stops coin, gold and cash timing and both duration trackers in one place. isFinished goes to
     * durationTrack so the reported stay is marked as a finished view.
     */
    protected fun pauseTask(isFinished: Boolean) {
        coinTaskViewModel.videoStopPlay()
        goldTaskViewModel.videoStopPlay()
        cashFloatView?.videoStopPlay()
        duration?.stop()
        durationTrack?.stop(isFinished)
    }

    /**
     * A null item leaves the floats untouched.
     */
    override fun onStartPlay(item: VideoModel?, progress: Long, duration: Long) {
        super.onStartPlay(item, progress, duration)
        if (item == null) return
        syncFloatProgress(item, progress, duration)
    }


    open fun videoPlayerStartReal() {

    }

    /**
     * Refreshes the floats and starts the slide-up countdown, then starts task timing. An episode
     * already in APPImpl's completed set only refreshes the coin and gold UI and returns before
     * any timer starts, so replays add no task time.
     */
    fun syncFloatProgress(item: VideoModel?, progress: Long, duration: Long) {
        FloatManagerProxy.refreshCurrentFloat()
        isCanShowSlideTips = true
        // The vid of the real current item is preferred over the callback's item when that item is
        // a VideoModel.
        addPlayedVideo((getRealCurrentVideoItem() as? VideoModel)?.vid ?: item?.vid, progress, duration)
        durationTrack?.start(getVideoItem()?.vid)
        LOG.D(
            "APPImpl",
            "${getVideoItem()?.vid} 是否包含：${isHasPlayCompleted()} "
        )
        if (isHasPlayCompleted()) {
            // After a stop or an activity resume, progress is rebuilt from today's tracked time.
            // Otherwise the progress APPImpl cached from the last taskProcess update is reused.
            if (forceSyncDuration) {
                coinTaskViewModel.onlySyncUIProgressByTime(this.duration?.getTodayDuration())
            } else {
                coinTaskViewModel.onlySyncUIProgressByProgress(APPImpl.getCoinFloatProgress())
            }
            goldTaskViewModel.onlySyncUIProgress()
            forceSyncDuration = false
            return
        }
        coinTaskViewModel?.let {
            // The third argument is true on a forced sync; otherwise it is isNear100 of the
            // current progress. For example, progress 92 gives true and 85 gives false.
            coinTaskViewModel.videoStartPlay(
                this,
                this.duration?.getTodayDuration(),
                if (!forceSyncDuration) isNear100(coinTaskViewModel.taskProcess.value?.progress) else true,
            )
        }
        goldTaskViewModel.videoStartPlay(this)
        cashFloatView?.videoStartPlay(this, this.duration?.getTodayDuration())
        forceSyncDuration = false
        this.duration?.start()
    }

    /**
     * The videoPlayerStartReal hook runs only when the page view has a controller with a video
     * view; the base hook is empty.
     */
    override fun onReStartPlay(item: VideoModel?, player: Player?, progress: Long) {
        super.onReStartPlay(item, player, progress)
        if (item == null) return
        if (getVideoSceneview()?.pageView()?.controller() != null && getVideoSceneview()?.pageView()?.controller()?.videoView() != null) {
            videoPlayerStartReal()
        }
    }

    override fun onResume() {
        // The stay tracker resumes before super.onResume, so its paused interval ends first.
        durationTrack?.resume()
        if (AllVideoTaskManager.openRedEnveDialogShow.not()) {
            mFloatView?.refreshOpenRedEnveDialogStatus()
        }
        super.onResume()
        // -1 when no gold data is stored, which the checks below treat the same as nothing
        // remaining.
        var goldFloatRemainder = VideoTaskKVStorage.getGoldTaskData()?.goldFloatRemainder ?: -1
        initCoinFloatClick()
        initGoldFloatClick()
        // The gold task resumes only for an account with a name and a video that is not yet
        // completed.
        if (isHasPlayCompleted().not() && !TextUtils.isEmpty(account().name)) {
            goldTaskViewModel.resume()
        }
        // A login under a different name than last time clears the local state of all floats and
        // both task models before any reload.
        if (account().isLogin() && !TextUtils.equals(accountName, account().name)) {
            resetCoinTask()
        }
        accountName = account().name

        if (!TextUtils.isEmpty(account().name)) {
            // 激励广告
            videoAgainAdViewModel.resume()
            coinTaskViewModel.resume { }
        }
        mFloatView?.refreshPosition()
        // First branch: the gold float is showing but nothing remains, so it is hidden. Second: it
        // is hidden but time remains, so showGoldFloat is set to 1, which the observer in
        // initCoinTaskViewModel turns into a show. Third: otherwise the coin float is shown if
        // isCoinShouldShow allows it.
        if (goldFloatManager?.isShowing == true && goldFloatRemainder <= 0) {
            mFloatView?.showGoldAfterSlideLottie(false)
            activity?.let {
                FloatManagerProxy.forceHide(it, "gold_float_view", activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        } else if (goldFloatManager?.isShowing == false && goldFloatRemainder > 0) {
            VideoStatusVM.getVideoStatusVM(context)?.setGoldFloat(1)
        } else if (isCoinShouldShow()) {
            activity?.let {
                FloatManagerProxy.show(it, it.requestedOrientation)
            }
        }
        duration?.let {
            mFloatView?.refreshGoldView(it.getTodayDuration(), APPImpl.getCoinFloatProgress())
        }
        // The video task list is reloaded with today's duration only while some task is unrewarded
        // and taskStatus is 0. A null taskStatus maps to -1 and skips the reload.
        if (!TextUtils.isEmpty(account().name) && !coinTaskViewModel.checkAllTaskRewarded()) {
            if ((coinTaskViewModel?.taskStatus ?: -1) == 0) {
                duration?.let {
                    coinTaskViewModel.loadAllVideoTask(it.getTodayDuration())
                }
            }
        }
        LOG.D(
            "时长",
            "当天时长 " + duration?.getTodayDuration() + ",coinTaskViewModel.time:" + coinTaskViewModel.durationTime
        )
        // A start time of 0 means DurationTimer is not running. Playback that went on across the
        // pause restarts it here, except for completed videos.
        if (isPlaying() && !isHasPlayCompleted() && (duration?.getStartTime() ?: 0L) == 0L) {
            this.duration?.start()
        }
        // Starts the stay tracker on the same DurationTimer start-time check, and without the
        // completed-video check.
        if (isPlaying() && (duration?.getStartTime() ?: 0L) == 0L) {
            durationTrack?.start(getVideoItem()?.vid)
        }
        onAdResume()
        coinTaskViewModel.updateTask()
        refreshSlideShowData(true)
        // Runs once after each onPause: re-allows slide-up exposure and re-sends the pop exposure
        // if a pop is still showing.
        if (isPaused) {
            isPaused = false
            isExposeSlide = true
            exposeSlideUp()
            if (PopUpManager.isPopShowing) {
                VideoStatusVM.getVideoStatusVM(context)?.exposePop?.value?.let {
                    exposePop(it)
                }
            }
        }
        // A countdown cancelled in onPause restarts for the same vid; with none pending, the
        // current float's countdown display is cleared.
        if (!TextUtils.isEmpty(postDelayedVid)) {
            startCountDownTimer(countDownSeconds, postDelayedVid)
        } else {
            getCurrentFloatView()?.setCountDownTimer(0)
        }
        (getCurrentFloatView() as? CashFloatView)?.trackExposure(mViewTrack)
        // The cash-number float is created on the first resume with a named account. Later resumes
        // only refresh its track and money info.
        if (cashNumFloatView == null && !TextUtils.isEmpty(account().name)) {
            initCashNumFloatView()
            activity?.let {
                CashNumFloatManagerProxy.show(it, activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }
        cashNumFloatView?.setLastViewTrack(mViewTrack)
        cashNumFloatView?.loadMoneyInfo()
        // Orientation and layout are reapplied to each float, because the activity's requested
        // orientation may have changed while paused.
        activity?.let {
            cashNumFloatView?.setOrientation(it.requestedOrientation)
            cashNumFloatView?.setLayoutParamsWhenShow()
            getCurrentFloatView()?.setOrientation(it.requestedOrientation)
            getCurrentFloatView()?.setLayoutParamsWhenShow()

            cashFloatView?.setOrientation(it.requestedOrientation)
            cashFloatView?.setLayoutParamsWhenShow()
        }
        SmallAmountNotifyManager.setLastViewTrack(mViewTrack)
        // Small-amount notices are driven here only outside the main tab.
        if (isMainTab.not()) {
            SmallAmountNotifyManager.onActivityResume()
            SmallAmountNotifyManager.tryShow()
        }
    }

    protected open fun onLoginGuidanceClick() {

    }

    protected open fun onWelfareGuidanceClick() {

    }

    /**
     * Besides pausing both timers, cancels the countdown ticker; postDelayedVid is kept so
     * onResume can restart it.
     */
    override fun onPause() {
        super.onPause()
        if (isMainTab.not()) {
            SmallAmountNotifyManager.onActivityPause()
        }
        isPaused = true
        duration?.pause()
        durationTrack?.pause()
        onAdHide()
        mCountdownTimer?.cancel()
    }

    override fun onStop() {
        super.onStop()
        // Forces the next syncFloatProgress to rebuild coin progress from tracked time.
        forceSyncDuration = true
        adMiddleFeedViewModel.onStop()
    }

    /**
     * Activity ON_RESUME also forces a time-based sync and refreshes the current float. ON_STOP
     * and ON_DESTROY reach only the coin float; on destroy this observer also unregisters itself.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                forceSyncDuration = true
                FloatManagerProxy.refreshCurrentFloat()
                getCurrentFloatView()?.onActivityResume()
            }

            Lifecycle.Event.ON_STOP -> {
                mFloatView?.onStop()
            }

            Lifecycle.Event.ON_DESTROY -> {
                activity?.lifecycle?.removeObserver(this)
                mFloatView?.onDestroy()
            }

            else -> {}
        }
    }

    private fun onAdHide() {
        getCurrentVideoItem()
    }

    /**
     * Set true by each syncFloatProgress and consumed by the first upward page selection, so the
     * slide-up tip shows at most once per started video.
     */
    private var isCanShowSlideTips: Boolean = false

    private fun onAdResume() {
        adMiddleFeedViewModel.onResume()
    }

    private var prePlayProgress = -1L
    /**
     * Records the shown video (main tab only) and feeds the page change to the middle-feed and
     * banner ads, then charges a finished countdown on an upward swipe.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        val next = getVideoSceneview()?.pageView()?.getDataByPosition(position)
        if (next != null) {
            if (isMainTab) {
                APPImpl.addShowVideo(
                    APPImpl.getVideoCode(
                        (next as? ExternalVideoModel)?.collectionInfo?.playId,
                        (next as? ExternalVideoModel)?.juJiId?.toString()
                    )
                )
            }
            // Left unchanged when the page has no data, so preVodItem tracking keeps the last real
            // item.
            currentItem = next
        }
        //推荐FEED流中插
        adMiddleFeedViewModel.onPageSelected(position, next)
        //底部Banner广告
        bottomBannerAdBlock?.onPageSelected(position, next)

        // Equal positions count as upward. With prePosition 3, selecting 4 or 3 gives true and
        // selecting 2 gives false; the initial -1 makes any first selection upward.
        var isUp = prePosition <= position
        if (isUp && isCanShowSlideTips) {
            mFloatView?.showSlideUpTaskTips()
            isCanShowSlideTips = false
        }

        LOG.D(
            "tag_add_limit",
            "onPageSelected 是否是上滑:  $isUp  上一个： $prePosition ，当前选中： $position" +
                    " addSlideLimitVid: $addSlideLimitVid 是否已经减一过：" + APPImpl.isPlayedVideo(
                addSlideLimitVid
            )
        )

        LOG.I(
            "ShortVideoPageView",
            "onPageSelected 是否是上滑:  $isUp  上一个： $prePosition ，当前选中： $position" +
                    " addSlideLimitVid: $addSlideLimitVid"
        )

        // Charges the slide-up task only once per vid: the vid is added to APPImpl's played set
        // before addSlideLimit, and the field is cleared so a second upward swipe does nothing.
        if (isUp && !APPImpl.isPlayedVideo(addSlideLimitVid) && addSlideLimitVid != null) {
            LOG.I(
                "ShortVideoPageView",
                "onPageSelected addPlayedVideo"
            )
            APPImpl.addPlayedVideo(addSlideLimitVid)
            addSlideLimit()
            addSlideLimitVid = null
        }
    }

    // 正在倒计时的视频 id
    var postDelayedVid: String? = null
    /**
     * Starts a slide-up countdown for a video that has not been charged yet. Nothing happens once
     * every slide-up task is finished.
     */
    private fun addPlayedVideo(vid: String?, progress: Long, duration: Long) {
        if (SlideUpTaskManager.isAllTaskFinish) return
        val currentVideoItem = getRealCurrentVideoItem()
        val videoModel = currentVideoItem as? VideoModel

        LOG.D(
            TAG_ADD_LIMIT,
            "onStartPlay vid:${vid}  ${getVideoItem()?.desc} ---- ${videoModel?.vid}  ${videoModel?.desc} 是否已经减一过："
                    + APPImpl.isPlayedVideo(addSlideLimitVid)
                    + " removeCallbacksAndMessages progress:" + progress
        )
        // A countdown for a different vid is abandoned: the ticker is cancelled and any posted
        // immediate finish is removed.
        if (postDelayedVid != null && postDelayedVid != vid) {
            mCountdownTimer?.cancel()
            handlerSlide.removeCallbacksAndMessages(null)
            postDelayedVid = null
        }
        if (APPImpl.isPlayedVideo(vid)) {
            getCurrentFloatView()?.setCountDownTimer(0)
        }
        if (!APPImpl.isPlayedVideo(vid)) {
            // A countdown starts only when playback starts at position 0; resuming a video mid-way
            // does not start one.
            if (progress == 0L) {
                LOG.D(TAG_ADD_LIMIT, "postDelayed vid:$vid")
                postDelayedVid = vid
                val timeLimit = SlideUpTaskManager.timeLimit
                val second = duration / 1000
                // The countdown is the configured limit capped by the video length in whole
                // seconds. With a limit of 15: a 60000 ms video gives 15, an 8000 ms video gives
                // 8, and a 900 ms video gives 0.
                countDownSeconds = timeLimit.coerceAtMost(second.toInt())
                LOG.I(
                    "ShortVideoPageView",
                    "addPlayedVideo 倒计时：$countDownSeconds" + "配置秒:  ${SlideUpTaskManager.timeLimit} ,视频时长$second"
                )
                getCurrentFloatView()?.setCountDownTimer(countDownSeconds)
                // A zero countdown finishes on the next main-loop pass through handlerSlide, which
                // the vid-change check above can still cancel.
                if (countDownSeconds == 0) {
                    handlerSlide.post {
                        onCountdownTimerFinish(vid)
                    }
                } else {
                    startCountDownTimer(countDownSeconds, vid)
                }
            }
        }
    }

    /**
     * Replaces any running ticker, then ticks once a second for countDownSeconds seconds and shows
     * the remaining whole seconds on the current float.
     */
    private fun startCountDownTimer(countDownSeconds: Int, vid: String?) {
        mCountdownTimer?.cancel()
        getCurrentFloatView()?.setCountDownTimer(countDownSeconds)
        mCountdownTimer = object : CountDownTimer(
            countDownSeconds * 1000L,
            1000L
        ) {
            override fun onFinish() {
                onCountdownTimerFinish(vid)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Adding 500 rounds to the nearest second: 14600 ms left shows 15, and 14400 ms
                // left shows 14.
                getCurrentFloatView()?.setCountDownTimer(((500 + millisUntilFinished) / 1000).toInt())
                LOG.I(
                    "ShortVideoPageView",
                    "addPlayedVideo onTick millisUntilFinished  $millisUntilFinished"
                )
            }
        }.apply {
            start()
        }
    }

    /**
     * Clears the display and moves the vid from pending to addSlideLimitVid, where the next upward
     * onPageSelected will charge it.
     */
    private fun onCountdownTimerFinish(vid: String?) {
        getCurrentFloatView()?.setCountDownTimer(0)
        LOG.I(
            "ShortVideoPageView",
            " addPlayedVideo 播放超过秒:  $vid"
        )
        LOG.D(
            "tag_add_limit",
            "可以滑动了 postDelayed addSlideLimitVid:" + vid + " 赋值"
        )
        addSlideLimitVid = vid
        postDelayedVid = null
    }

    /**
     * True only outside immersive mode, when the coin float manager exists and is not showing, and
     * either some task is unrewarded or a slide-up task is pending. A null manager or a null
     * allIsRewarded value makes it false.
     */
    private fun isCoinShouldShow(): Boolean {
        return !PlayImmerseLBlock.isImmerseState && floatManager?.isShowing == false && coinTaskViewModel?.allIsRewarded?.value == false
                || !PlayImmerseLBlock.isImmerseState && floatManager?.isShowing == false && coinTaskViewModel?.allIsRewarded?.value == true && SlideUpTaskManager.currentTask != null
    }

    /**
     * Charges the current slide-up task and reacts to its result. The float that shows the reward
     * is chosen by visibility, the coin float first.
     */
    private fun addSlideLimit() {
        SlideUpTaskManager.addCurrentTaskLimit(object :
            SlideUpTaskManager.OnAddLimitListener {
            override fun onAddLimitEnd(isNeedAward: Boolean, isLastTask: Boolean, coinNumber: Int) {
                LOG.D("tag_add_limit", "onAddLimitEnd")
                if (isNeedAward) {
                    if (mFloatView?.visibility == View.VISIBLE) {
                        mFloatView?.showSlideTaskLottie(isLastTask, coinNumber)
                        // After the last slide-up task, when all coin tasks are also rewarded, the
                        // coin float is hidden one second later, which leaves time for the reward
                        // animation.
                        if (isLastTask && coinTaskViewModel.allIsRewarded.value == true) {
                            LOG.D(
                                "SlideUp",
                                "上滑任务全部完成，且需要让已领取完的红包消失"
                            )
                            HandlerUtil.getCurrHandler().postDelayed({
                                // 隐藏所有红包
                                floatManager?.tempForceHide()
                            }, 1000)
                        }
                    } else if (goldFloatView?.visibility == View.VISIBLE) {
                        // 拆金蛋 延迟一秒执行
                        HandlerUtil.getCurrHandler().postDelayed({
                            if (isLastTask) {
                                goldFloatView?.hideSlideUp()
                            } else {
                                goldFloatView?.setShowData()
                            }
                        }, 1000)
                    }
                } else {
                    // No reward this time, so only the progress data shown on the slide-up part of
                    // the float is refreshed.
                    refreshSlideShowData(false)
                }
            }

            override fun onSubTaskFinish() {
                // 如果不空说明正在显示滑动任务
                if (mFloatView?.visibility == View.VISIBLE) {
                    mFloatView?.setRewarding()
                } else if (goldFloatView?.visibility == View.VISIBLE) {
                    goldFloatView?.setRewarding()
                }
            }

        })
    }


    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)

        // The float position is refreshed only when a scroll settles on a VideoModel coming from a
        // non-VideoModel item; a null previous item does not count.
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            // 滑动改变
            if (preVodItem != null && preVodItem !is VideoModel && currentItem is VideoModel) {
                mFloatView?.refreshPosition()
            }
            preVodItem = currentItem
        }
        adMiddleFeedViewModel.onPageScrollStateChanged(state)

    }

    override fun getShowEventName(): String {
        return showEventName(this)
    }

    override fun getClickEventName(): String {
        return clickEventName(this)
    }

    override fun getSceneType(): Int {
        return Const.SCENE_TYPE_FEED
    }

    /**
     * A re-selection of the same page is passed only to the middle-feed ads.
     */
    override fun onPageSelectDuplicate() {
        adMiddleFeedViewModel.onPageSelectDuplicate()
    }


    override fun onFirstFramePrepare(item: VideoModel?) {
        super.onFirstFramePrepare(item)
        // Visitors without an account name wait for the sticky "1" on key_get_first_visitor_info.
        // Because it is sticky, a value posted earlier triggers the request and the show track at
        // once.
        if (TextUtils.isEmpty(account().name)) {
            LiveDataBus.get().withSticky("key_get_first_visitor_info", String::class.java)
                .observe(this) {
                    if (TextUtils.equals(it, "1")) {
                        requestData()
                        trackShow()
                    }
                }
        } else {
            requestData()
        }
    }

    /**
     * Loads the coin task list with today's tracked time, the reward-video ad, cash data and task
     * data by id; results arrive through the LiveData observed in initCoinTaskViewModel.
     */
    protected fun requestData() {
        coinTaskViewModel.loadAllVideoTask(duration?.getTodayDuration())
        //激励广告
        videoAgainAdViewModel.loadVideoAgainAD()
        coinTaskViewModel.getUsesCashData()
        coinTaskViewModel.loadTaskDataById()
    }

    /**
     * Sends the slide-up exposure once while resumed with a slide-up task pending. The flag is
     * re-armed only by onResume after a pause.
     */
    private fun exposeSlideUp() {
        if (isExposeSlide) {
            if (SlideUpTaskManager.currentTask != null && isResumed) {
                isExposeSlide = false
                TrackUtils.track(mViewTrack, "get_videoplay_content", JSONObject().apply {
                    putIfAbsent("position", "上滑挂件")
                })
            }
        }

    }


    /**
     * Unregisters the parent observer, tracks an unfinished coin task, then releases the pop
     * manager and all three ad components.
     */
    override fun onDestroy() {
        super.onDestroy()
        parentFragment?.lifecycle?.removeObserver(mLifecycleObserver)
        exitPlayCoinTaskInfo()
        PopUpManager.release()
        adMiddleFeedViewModel.onDestroy()
        bottomBannerAdBlock?.onDestroy()
        anchorAdViewModel?.onDestroy()
    }

    /**
     * Timing stops as finished before super runs. The episode code is then added to the completed
     * set, so later starts of the same episode skip task timing in syncFloatProgress.
     */
    override fun onCompletion(item: VideoModel?, progress: Long) {
        pauseTask(true)
        super.onCompletion(item, progress)
        APPImpl.addCompletedVideo(
            APPImpl.getVideoCode(
                (item as? ExternalVideoModel)?.collectionInfo?.playId,
                (item as? ExternalVideoModel)?.juJiId?.toString()
            )
        )
        LOG.D("APPImpl", "视频：${getVideoItem()?.vid} 完成，需要暂停任务")
    }

    /**
     * The code is built from the collection playId and episode id. For items that are not
     * ExternalVideoModel, both parts are null.
     */
    private fun isHasPlayCompleted(): Boolean {
        var isCompleted = APPImpl.isContainsVideo(
            APPImpl.getVideoCode(
                (getVideoItem() as? ExternalVideoModel)?.collectionInfo?.playId,
                (getVideoItem() as? ExternalVideoModel)?.juJiId?.toString()
            )
        )
        LOG.D(
            "APPImpl",
            "视频：${getVideoItem()?.vid} 是否已经完成 ：$isCompleted"
        )
        return isCompleted
    }

    private fun isRecommendFragment(): Boolean {
        return this is RecommendFeedFragment && this.isResumed
    }

    /**
     * maybeShowPop runs for every tracked slice, even without a current video. The report is
     * skipped when there is no item or its vid is empty.
     */
    private fun onTrackTime(startTime: Long, endTime: Long, trackTime: Long) {
        maybeShowPop()

        val viewModel: DurationReportViewModel = DurationReportViewModel()
        val videoItem = this.getVideoItem()
        if (videoItem == null || TextUtils.isEmpty(videoItem.vid)) { //无播放的情况
            return
        }
        val movieId = videoItem.collectionInfo?.playId;
        LOG.D("时长", "当次时长 onTrackTime $trackTime ，视频code ${videoItem.vid} 合集code $movieId")

        viewModel.report(videoItem.vid, trackTime, movieId)
    }

    /**
     * Pops are offered to the visible float with the coin model's total duration, the coin float
     * first. Nothing happens when neither float is visible.
     */
    private fun maybeShowPop() {
        val mFloatView = this.mFloatView
        val goldFloatView = this.goldFloatView
        if (mFloatView?.visibility == View.VISIBLE) {
            PopUpManager.isShowPopWithdrawLater(mFloatView, coinTaskViewModel.durationTime ?: 0L)
        } else if (goldFloatView?.visibility == View.VISIBLE) {
            PopUpManager.isShowPopWithdrawLater(goldFloatView, coinTaskViewModel.durationTime ?: 0L)
        }
    }

    /**
     * 0 when the stay tracker has not been created yet.
     */
    override fun getPlayTime(): Long {
        return durationTrack?.getPlayTime() ?: 0
    }

    /**
     * False by default; main-tab subclasses switch on show-video recording and pass the value to
     * the ad components. The bottom ad frame is hidden for them, and small-amount notices are not
     * driven.
     */
    open val isMainTab: Boolean
        get() = false

    /**
     * 代表是否支持播放中插
     */
    open val isSupportMiddleAd: Boolean
        get() = true

    open val isSupportMiddleRewardVideoAd: Boolean
        get() = true


    /**
     * 1 is the only currentFeeModel value treated as paid.
     */
    fun isFee(): Boolean {
        return currentFeeModel == 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observers are attached before super.onViewCreated. The server duration is fetched only
        // for accounts with a name.
        initCoinTaskViewModel()
        if (!TextUtils.isEmpty(account().name)) {
            fetchServerDuration()
        }
        super.onViewCreated(view, savedInstanceState)

        getVideoSceneview()?.pageView()?.let { videoView ->
            mViewModel?.let {
                // Middle-feed and bottom-banner ads, and the anchor ad, are set up only when both
                // the page view and mViewModel exist.
                adMiddleFeedViewModel.setIsSupportMiddleFeedAd(isSupportMiddleAd)
                adMiddleFeedViewModel.setIsSupportMiddleRewardAd(isSupportMiddleRewardVideoAd)
                adMiddleFeedViewModel.init(
                    activity ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity"),
                    this.getVideoSceneview()!!,
                    it,
                    isMainTab,
                    getContentType()
                )

                //底部Banner广告
                LOG.E(
                    "播放器底通广告_",
                    "当前是否延时初始化底通 ？${isDelayInitBottomBanner()} "
                )
                // The banner block shares bottomTipBlock and uses the middle-feed model as its tip
                // delegate. It is added to the scene's block manager after this block ends.
                bottomBannerAdBlock =
                    BottomBannerAdBlock(
                        this,
                        it,
                        PLAY_TYPE,
                        isDelayInitBottomBanner(),
                        bottomTipBlock,
                        isMainTab
                    )
                        .apply {
                            setBottomTipDelegate(adMiddleFeedViewModel)
                        }
                // The middle-feed ad is preloaded through preLoadAdOnlyOnceToday once the block is
                // built.
                adMiddleFeedViewModel.preLoadAdOnlyOnceToday()
                //锚点广告创建
                anchorAdViewModel?.init(
                    activity ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity"),
                    this.getVideoSceneview()!!,
                    this.playTimeManager,
                    getSceneType()
                )
            }

            // The page adapter gets delegates for middle-feed ad items and login guidance items;
            // the guidance callbacks go to the two open hooks, which are empty here.
            videoView.adapterApply {
                register(
                    AdMiddleFeedData::class.java,
                    AdMiddleFeedItemDelegate(adMiddleFeedViewModel)
                )
                register(
                    LoginGuidanceData::class.java,
                    LoginGuidanceDelegate(
                        {
                            onLoginGuidanceClick()
                        },
                        {
                            onWelfareGuidanceClick()
                        })
                )
            }
            // Each ad show state pair is handed back to the same model with the activity; a
            // missing activity throws.
            adMiddleFeedViewModel.adShowState.observe(viewLifecycleOwner) {
                LOG.I("中插信息流广告_", "ON_PAGE_SELECTED  adShowState: $it")
                adMiddleFeedViewModel.setShowing(
                    activity
                        ?: throw NullPointerException("null cannot be cast to non-null type android.app.Activity"),
                    it.first,
                    it.second
                )
            }
            // Lets the coin float react when an ad item appears or leaves.
            adMiddleFeedViewModel.isAdItemShow.observe(viewLifecycleOwner) {
                LOG.I("中插信息流广告_", "ON_PAGE_SELECTED  isAdItemShow: $it")
                changeAdShowState(it)
            }
        }
        getVideoSceneview()?.blockManager?.addBlock(bottomBannerAdBlock)

        parentFragment?.let {
            it.lifecycle.addObserver(mLifecycleObserver)
        }
        // Main-tab pages hide the fl_bottom_ad frame in their root view.
        if (isMainTab) {
            mRootView?.findViewById<FrameLayout>(R.id.fl_bottom_ad)?.visibility = View.GONE
        }
    }

    /**
     * Allows one slide-up exposure per resume; cleared by exposeSlideUp and re-set after a pause.
     */
    private var isExposeSlide = true

    /**
     * Pop exposures are dropped while the fragment is not resumed.
     */
    private fun exposePop(type: String) {
        if (isResumed) {
            TrackUtils.track(mViewTrack, "get_videoplay_content", JSONObject().apply {
                putIfAbsent("position", "挂件气泡")
                putIfAbsent("qipao_type", type)
            })
        }

    }

    /**
     * Builds the event from whichever optional fields are set; positionIsPage adds the page name
     * under position. Nothing is sent while the fragment is not resumed.
     */
    private fun exposePopEvent(event: PoPEventBean) {
        if (isResumed) {
            TrackUtils.track(mViewTrack, event.eventName, JSONObject().apply {
                event.content?.let {
                    putIfAbsent("content", it)
                }
                event.position?.let {
                    putIfAbsent("position", it)
                }
                event.windowName?.let {
                    putIfAbsent("window_name", it)
                }
                event.showAccount?.let {
                    putIfAbsent("show_account", it)
                }
                if (event.positionIsPage == true) {
                    putIfAbsent("position", pageName)
                }
            })
        }
    }

    /**
     * Fired by the gold float's show listener and only while resumed.
     */
    private fun showGoldFloat() {
        if (!isResumed) return
        TrackUtils.track(mViewTrack, "get_mod_pendant", JSONObject().apply {
            putIfAbsent("position", "pendant")
            putIfAbsent("task_name", "duration_daily")
            putIfAbsent("content_id", "-1")
            putIfAbsent("content_number", "-1")
            putIfAbsent("task_status", "0")
            putIfAbsent("content_type", "2")
        })
    }

    /**
     * real_playtime is in whole seconds: a durationTime of 125000 ms is sent as 125.
     */
    fun clickGoldFloat() {
        TrackUtils.track(mViewTrack, "click_mod_pendant", JSONObject().apply {
            putIfAbsent("position", "pendant")
            putIfAbsent("task_name", "duration_daily")
            putIfAbsent("task_status", "0")
            putIfAbsent("content_id", "-1")
            putIfAbsent("content_number", "-1")
            putIfAbsent("rockon_time", -1)
            putIfAbsent("duanshipin_name", "${getVideoItem()?.desc}")
            putIfAbsent("duanshipin_id", "${getVideoItem()?.vid}")
            putIfAbsent("real_playtime", coinTaskViewModel.durationTime / 1000)
            putIfAbsent("content_type", "2")
        })
    }

    fun clickCloseBannerAdEvent() {
        doTrackEvent(getClickEventName(), JSONObject().apply {
            putIfAbsent("position", "底部广告区关闭按钮")
        })
    }

    fun showBannerAdEvent() {
        doTrackEvent(getShowEventName(), JSONObject().apply {
            putIfAbsent("position", "底部广告区关闭按钮")
        })
    }

    /**
     * The event name and page_type depend on pageName. Both feed pages add drama and episode
     * fields for ExternalVideoModel items, and every other page uses the generic play event.
     */
    fun clickCoinFloat() {
        if (pageName == "推荐feed页") {
            TrackUtils.track(mViewTrack, "click_recommendfeed_content", JSONObject().apply {
                putIfAbsent("position", "金币挂件")
                putIfAbsent("page", pageName)
                putIfAbsent("page_type", "recommendfeed")
                if (getVideoItem() is ExternalVideoModel && getVideoItem() != null) {
                    putIfAbsent("duanju_name", (getVideoItem() as ExternalVideoModel).collectionInfo?.playName)
                    putIfAbsent("duanju_id", (getVideoItem() as ExternalVideoModel).collectionInfo?.playId.toString())
                    putIfAbsent("juji_name", (getVideoItem() as ExternalVideoModel).collectionInfo?.order?.toString())
                    putIfAbsent("juji_id", (getVideoItem() as ExternalVideoModel).juJiId.toString())
                }
            })
        } else if (pageName == "短视频推荐页") {
            TrackUtils.track(mViewTrack, "click_videorecommendfeed_content", JSONObject().apply {
                putIfAbsent("position", "金币挂件")
                putIfAbsent("page", pageName)
                putIfAbsent("page_type", "videorecommendfeed")
                if (getVideoItem() is ExternalVideoModel && getVideoItem() != null) {
                    putIfAbsent("duanju_name", (getVideoItem() as ExternalVideoModel).collectionInfo?.playName)
                    putIfAbsent("duanju_id", (getVideoItem() as ExternalVideoModel).collectionInfo?.playId.toString())
                    putIfAbsent("juji_name", (getVideoItem() as ExternalVideoModel).collectionInfo?.order?.toString())
                    putIfAbsent("juji_id", (getVideoItem() as ExternalVideoModel).juJiId.toString())
                }
            })
        } else if (pageName == "短视频播放页") {
            TrackUtils.track(mViewTrack, "click_videoplay_content", JSONObject().apply {
                putIfAbsent("position", "红包挂件")
                putIfAbsent("page_type", "play")
                putIfAbsent("page", pageName)
            })
        } else {
            TrackUtils.track(mViewTrack, "click_play_content", JSONObject().apply {
                putIfAbsent("position", "红包挂件")
                putIfAbsent("page_type", "play")
                putIfAbsent("page", pageName)
            })
        }

    }

    /**
     * Sent from onDestroy only while a coin task is in progress. content_id is the zero-based
     * circle plus one, so circle 0 is sent as "1" and a null circle as "0".
     */
    private fun exitPlayCoinTaskInfo() {
        if (coinTaskViewModel?.isHasTaskDoing() == true) {
            TrackUtils.track(
                mViewTrack,
                "get_tvplay_content",
                JSONObject().apply {
                    putIfAbsent("position", "pendant")
                    putIfAbsent("task_name", "duration_daily")
                    putIfAbsent("content_id", "" + (coinTaskViewModel?.currentToaCircle?.plus(1) ?: 0))
                    putIfAbsent("content_number", "" + coinTaskViewModel?.currentLottieNum)
                    putIfAbsent("task_status", "" + coinTaskViewModel?.taskStatus)
                    putIfAbsent("content_type", "1")
                })
        }
    }

    fun changeAdShowState(isAdItemShow: Boolean?) {
        mFloatView?.adShowStateChanged(isAdItemShow)
    }

    /**
     * The slide-up part goes to the visible float, the coin float first, and its exposure is
     * tracked. With neither float visible, nothing is shown.
     */
    private fun showSlideUpView() {
        if (mFloatView?.visibility == View.VISIBLE) {
            mFloatView?.showSlideUp()
            exposeSlideUp()
        } else if (goldFloatView?.visibility == View.VISIBLE) {
            goldFloatView?.showSlideUp()
            exposeSlideUp()
        }
    }

    private fun hideSlideUp() {
        if (mFloatView?.visibility == View.VISIBLE) {
            mFloatView?.hideSlideUp()
        } else if (goldFloatView?.visibility == View.VISIBLE) {
            goldFloatView?.hideSlideUp()
        }
    }

    /**
     * 上滑点击
     */
    private fun onSlideUpClick() {
        // The task key is stored before the welfare half page opens.
        clickSlideUp()
        MMKV.mmkvWithID(MMKV_CONFIG_NAME_H5_TASK, 0).encode(SCROLL_TO_TASK, "slide_up")
        showWelfareHalf()
    }


    private fun clickSlideUp() {
        // 上报埋点
        TrackUtils.track(mViewTrack, "click_videoplay_content", JSONObject().apply {
            putIfAbsent("position", "上滑挂件")
        })
    }

    /**
     * Clears local float state and both task models. Used when the logged-in account changes.
     */
    fun resetCoinTask() {
        goldFloatView?.reset()
        mFloatView?.reset()
        cashFloatView?.reset()
        coinTaskViewModel.resetTask()
        goldTaskViewModel.reset()
    }

    fun removeInsertedMiddleAd() {
        adMiddleFeedViewModel.removeInsertedAd()
    }

    /**
     * Connects task LiveData to the floats. Each observer creates the float it needs on demand and
     * ties the float's state and the timers to task progress.
     */
    private fun initCoinTaskViewModel() {
        coinTaskViewModel.apply {
            taskProcess.observe(this@BaseRedPackAndAdFragment) {
                // Once every circle is finished, progress updates are ignored.
                if (isAllCircleFinish()) {
                    LOG.D(TAG, "taskProcess isAllCircleFinish : true")
                    return@observe
                }
                if (mFloatView == null || floatManager == null) {
                    initCoinFloatView()
                }
                // Restarts coin timing when playing an uncompleted video and the model's loop is
                // not running, for example after the first task data arrives mid-play.
                if (isPlaying() && !isHasPlayCompleted() && !coinTaskViewModel.isStartLoop()) {
                    coinTaskViewModel.videoStartPlay(this@BaseRedPackAndAdFragment, duration?.getTodayDuration(), true, true)
                }
                mFloatView?.setProgress(it.progress)
                mFloatView?.setCoinNum(it.coinNum)
                mFloatView?.run {
                    PopUpManager.showCashPop(this, coinTaskViewModel.durationTime ?: 0L)
                }
                // The stored progress is what a later non-forced syncFloatProgress reuses.
                APPImpl.setCoinFloatProgress(it.progress)
                // Exact comparisons: at 90 on the last task, DurationTimer uploads with the 2000
                // ms buffer and the task refreshes. At 100, it uploads with no buffer and the task
                // completion helper runs.
                if (it.progress == 90f && coinTaskViewModel.isCurrentTaskLast(coinTaskViewModel.durationTime)) {
                    LOG.D(TAG, "playEvent plus 2000")
                    duration?.uploadDuration(DURATION_BUFFER)
                    coinTaskViewModel.updateTask()
                } else if (it.progress == 100f) {
                    duration?.uploadDuration(0)
                    TaskCompletionHelper.onTaskComplete()
                }
            }

            perCircleFinish.observe(this@BaseRedPackAndAdFragment) {
                if (isAllCircleFinish()) {
                    LOG.D(TAG, "perCircleFinish isAllCircleFinish : true")
                    return@observe
                }
                // Completion is handled only while resumed; the coin float plays its
                // circle-complete state and the circle is tracked.
                if (isResumed.not()) return@observe
                mFloatView?.goldCoinTaskComplete(it, coinTaskViewModel.currentToaCircle, coinTaskViewModel.durationTime)
                perCircleComplete(it)
                if (goldFloatView?.visibility == View.VISIBLE) {
                    PopUpManager.maybeShowPop(goldFloatView, coinTaskViewModel.durationTime)
                }
            }
            allCircleFinish.observe(this@BaseRedPackAndAdFragment) {
                if (mFloatView == null) {
                    initCoinFloatView()
                }
                mFloatView?.allTaskFinish(it)
            }
            // When everything is rewarded, the coin float is hidden if no slide-up task remains.
            // Otherwise it is created even past the rewarded check and switched to its finished
            // state, so the slide-up part stays usable.
            allIsRewarded.observe(this@BaseRedPackAndAdFragment) {
                if (it == true) {
                    if (SlideUpTaskManager.currentTask == null && mFloatView != null) {
                        // 如果没有滑动任务，且全部完成，就把金币挂件移除
                        floatManager?.tempForceHide()
                    } else if (SlideUpTaskManager.currentTask != null) {
                        // 如果有滑动任务，就把金币挂件移除，并隐藏领取中挂件
                        if (mFloatView == null) {
                            initCoinFloatView(true)
                        }
                        mFloatView?.allTaskFinish(0)
                    }
                }
            }

            noAdTask.observe(this@BaseRedPackAndAdFragment) {
                adMiddleFeedViewModel.setHasNoAdConfig(it)
            }
            userCash.observe(this@BaseRedPackAndAdFragment) {
                mFloatView?.reFreshRedEnvelopeView()
            }
            redEnveDataLiveData.observe(this@BaseRedPackAndAdFragment) {
                LOG.I("OpenRedEnveView", "observe 监听到拆红包任务数据")
                mFloatView?.reFreshRedEnvelopeView()
            }
        }
        // Values: 1 shows the coin float, 0 hides it, and -1 force-hides it along with the
        // cash-number float.
        VideoStatusVM.getVideoStatusVM(context)?.showCoinFloat?.observe(this) {
            activity?.let { activity ->
                if (it == 1) {
                    FloatManagerProxy.show(activity, activity.requestedOrientation)
                } else if (it == 0) {
                    FloatManagerProxy.hide(activity, activity.requestedOrientation)
                } else if (it == -1) {
                    FloatManagerProxy.forceHide(activity)
                    CashNumFloatManagerProxy.forceHide(activity)
                }
            }
        }

        VideoStatusVM.getVideoStatusVM(context)?.showGoldFloat?.observe(this) {
            if (it == 1) {
                if (goldFloatView == null) {
                    initGoldFloatView()
                }
                LOG.D("SlideUp", "准备展示金蛋")
                // While the coin float is rewarding a slide-up task, the gold float waits for that
                // animation instead of being shown now.
                if (mFloatView?.visibility == View.VISIBLE && mFloatView?.isSlideTaskRewarding() == true) {
                    // 隐藏上滑任务时显示 有上滑任务时先隐藏掉大金蛋，烟花播完再出来
                    mFloatView?.showGoldAfterSlideLottie(true)
                } else {
                    activity?.let { activity ->
                        FloatManagerProxy.show(activity, "gold_float_view", activity.requestedOrientation)
                    }
                    PopUpManager.maybeShowPop(goldFloatView, coinTaskViewModel.durationTime)
                }
                if (isPlaying() && !isHasPlayCompleted()) {
                    // 如果正在播放 并且也不是last
                    goldTaskViewModel.videoStartPlay(this)
                }
            } else if (it == -1) {
                mFloatView?.showGoldAfterSlideLottie(false)
                activity?.let { activity ->
                    // 金币红包任务完成后，再隐藏拆福卡入口
                    if (coinTaskViewModel?.allIsRewarded?.value == true) {
                        FloatManagerProxy.forceHideOnly(activity, "gold_float_view")
                    } else {
                        FloatManagerProxy.forceHide(activity, "gold_float_view", activity.requestedOrientation)
                    }
                }
            }
        }
        // A gold countdown restart is honoured only during playback of an uncompleted video.
        VideoStatusVM.getVideoStatusVM(context)?.goldCutDownStart?.observe(this) {
            if (it == 1 && isPlaying() && !isHasPlayCompleted()) {
                goldTaskViewModel.videoStartPlay(this)
            }
        }
        VideoStatusVM.getVideoStatusVM(context)?.exposePop?.observe(this) {
            exposePop(it)
        }
        VideoStatusVM.getVideoStatusVM(context)?.exposeEvent?.observe(this) {
            exposePopEvent(it)
        }
        // The gold float is created the first time a gold task exists, and the gold info is always
        // passed to the coin float, null included.
        goldTaskViewModel.goldTaskLiveData.observe(this) {
            if (it != null && it.hasTask && goldFloatView == null) {
                initGoldFloatView()
            }
            mFloatView?.setGoldTaskInfo(it, coinTaskViewModel.currentToaCircle, coinTaskViewModel.durationTime)
        }
        goldTaskViewModel.taskProcess.observe(this) {
            goldFloatView?.setProgress(it)
        }

        // Null slide-up data hides the slide-up part. Otherwise, when all coin tasks are rewarded,
        // the coin float is forced into being in its finished state first, then the slide-up is
        // shown.
        videoAgainAdViewModel.slideUpTaskDatas.observe(this) { slideUpTaskDatas ->
            // 当上滑广告数据为null，那么隐藏上滑提示
            if (slideUpTaskDatas == null) {
                hideSlideUp()
                return@observe
            }
            if (coinTaskViewModel?.allIsRewarded?.value == true) {
                initCoinFloatView(true)
                mFloatView?.allTaskFinish(0)
            }
            showSlideUpView()
        }

        // An empty sub-task list or null data force-hides the cash float. Otherwise the float is
        // created on demand, its timing starts during uncompleted playback, and it is shown and
        // tracked.
        coinTaskViewModel.cashData.observe(this) {

            cashFloatView?.setCashData(it)
            if (it == null || it.sub_task_list.isNullOrEmpty()) {
                activity?.let { activity ->
                    CashFloatManagerProxy.forceHide(activity)
                }
            } else {
                if (cashFloatView == null) {
                    initCashFloatView()
                    cashFloatView?.setCashData(coinTaskViewModel.cashData.value)
                }
                if (isPlaying() && !isHasPlayCompleted()) {
                    cashFloatView?.videoStartPlay(this, duration?.getTodayDuration())
                }
                cashFloatView?.setCashData(it)
                activity?.let { activity ->
                    CashFloatManagerProxy.show(activity, activity.requestedOrientation)
                    if (isViewTrackInitialized()) {
                        cashFloatView?.trackExposure(mViewTrack)
                    }
                }
            }
        }
    }

    /**
     * Subclasses return true to have the banner block's manager set up later through
     * initBottomBanner.
     */
    protected open fun isDelayInitBottomBanner(): Boolean {
        return false
    }

    /**
     * Force-hides the floats registered with FloatManagerProxy and the cash-number float.
     */
    fun hideFloat() {
        activity?.let {
            FloatManagerProxy.forceHide(it)
            CashNumFloatManagerProxy.forceHide(it)
        }
    }

    /**
     * Reshows the coin float only under the isCoinShouldShow rules.
     */
    fun showFloat() {
        if (isCoinShouldShow()) {
            activity?.let {
                FloatManagerProxy.show(it, it.requestedOrientation)
            }
        }
    }

    /**
     * Listeners are re-attached on every resume, since the float may be a view that another
     * fragment of the activity created.
     */
    private fun initCoinFloatClick() {
        mFloatView?.setOnFloatShowListener(object : BaseFloatView.OnFloatShow {
            override fun onShow() {
                var currentTask = SlideUpTaskManager.currentTask
                // 如果有上滑任务则展示上滑任务  顺序上上滑任务挂件要展示出来
                if (currentTask != null) {
                    exposeSlideUp()
                }
            }
        })
        mFloatView?.setOnFloatClickListener(object : BaseFloatView.OnFloatClickListener {

            // Opens the welfare half page, tracks the click and uploads tracked time with no
            // buffer, then posts HINT_BOTTOM_TAB_BUBBLE.
            override fun onClick(view: View) {
                showWelfareHalf()
                clickCoinFloat()
                duration?.apply {
                    uploadDuration(0)
                }
                LiveDataBus.get().with("HINT_BOTTOM_TAB_BUBBLE").postValue(true)
            }

            override fun onSlideUpClick(view: View) {
                this@BaseRedPackAndAdFragment.onSlideUpClick()
            }
        })
    }

    /**
     * isSkip lets the fully-rewarded cases in allIsRewarded and slideUpTaskDatas still build the
     * float. The gold float is prepared first, and nothing is built while the fragment is not
     * resumed.
     */
    private fun initCoinFloatView(isSkip: Boolean = false) {
        if (coinTaskViewModel?.allIsRewarded?.value == true && !isSkip) {
            return
        }
        initGoldFloatView()
        if (isResumed.not()) return
        val hostActivity = activity ?: return
        // Reuses a coin float already in the window by tag and takes its manager from
        // FloatManagerProxy. A new float gets a manager only when the FLOAT_PARENT_TAG frame
        // exists.
        var parentView = hostActivity.window?.decorView?.findViewWithTag<AvatarFloatView>(COIN_FLOAT_VIEW_TAG)
        mFloatView = parentView
        if (parentView == null) {
            parentView = AvatarFloatView(hostActivity)
            mFloatView = parentView
            parentView.tag = COIN_FLOAT_VIEW_TAG
            val floatView =
                hostActivity.window?.decorView?.findViewWithTag<FrameLayout>(FLOAT_PARENT_TAG)
            floatView?.let {
                floatManager = FloatManager().with(hostActivity, mFloatView, floatView)
                FloatManagerProxy.addFloatManager(hostActivity, mFloatView?.floatName ?: "", floatManager)
            }
        } else {
            floatManager = FloatManagerProxy.getFloatManager(hostActivity, parentView.floatName ?: "")
        }
        // Gold info and the show call go through HandlerUtil.runOnUiThread.
        HandlerUtil.runOnUiThread {
            if (null != goldTaskViewModel.goldTaskLiveData.value) {
                mFloatView?.setGoldTaskInfo(
                    goldTaskViewModel.goldTaskLiveData.value, coinTaskViewModel?.currentToaCircle ?: 0,
                    duration?.getTodayDuration() ?: 0L
                )
            }
            FloatManagerProxy.show(hostActivity, hostActivity.requestedOrientation)
        }
        initCoinFloatClick()

        initCoinRedEnvelopLottieView()
    }

    /**
     * Each call adds another full-size LottieAnimationView to the root view and hands it to the
     * coin float for its red-envelope animation.
     */
    private fun initCoinRedEnvelopLottieView() {
        if (null != mRootView && mRootView is ViewGroup) {
            val rootView = (mRootView as ViewGroup)
            val lottieAnimationView = LottieAnimationView(rootView.context)
            lottieAnimationView.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            rootView.addView(lottieAnimationView)
            mFloatView?.setRedEnvelopLottieView(lottieAnimationView)
        }
    }

    private fun initGoldFloatClick() {
        // Showing the gold float tracks its exposure and, when a slide-up task is pending, the
        // slide-up exposure.
        goldFloatView?.setOnFloatShowListener(object : BaseFloatView.OnFloatShow {
            override fun onShow() {
                showGoldFloat()
                SlideUpTaskManager.currentTask?.let {
                    exposeSlideUp()
                }
            }
        })
        goldFloatView?.setOnFloatClickListener(object : BaseFloatView.OnFloatClickListener {
            // When gold ad data is stored, the click sends a reward_request_action command with
            // its action, task and sub-task ids through AdProxy. The click is tracked either way.
            override fun onClick(view: View) {
                // 激励广告
                VideoTaskKVStorage.getGoldAdData()?.let { goldAdData ->
                    val data = Bundle().apply {
                        putString("transact_command", "reward_request_action")
                        putString("actionId", goldAdData.actionId)
                        putString("taskId", goldAdData.taskId)
                        putString("subTaskId", goldAdData.subTaskId)
                    }

                    AdProxy.transact(data) { }
                }

                clickGoldFloat()
            }

            override fun onSlideUpClick(view: View) {
                this@BaseRedPackAndAdFragment.onSlideUpClick()
            }
        })
    }

    /**
     * Gold counterpart of initCoinFloatView: it reuses a tagged float and its manager from
     * FloatManagerProxy, or builds both. It does nothing while not resumed.
     */
    private fun initGoldFloatView() {
        if (isResumed.not()) return
        val hostActivity = activity ?: return
        var parentView = hostActivity.window?.decorView?.findViewWithTag<GoldFloatView>(GOLD_FLOAT_VIEW_TAG)
        goldFloatView = parentView
        if (parentView == null) {
            parentView = GoldFloatView(hostActivity)
            goldFloatView = parentView
            parentView.tag = GOLD_FLOAT_VIEW_TAG
            val floatView =
                hostActivity.window?.decorView?.findViewWithTag<FrameLayout>(FLOAT_PARENT_TAG)
            floatView?.let {
                goldFloatManager = FloatManager().with(hostActivity, goldFloatView, floatView)
                FloatManagerProxy.addFloatManager(hostActivity, goldFloatView?.floatName ?: "", goldFloatManager)
            }
        } else {
            goldFloatManager = FloatManagerProxy.getFloatManager(hostActivity, parentView.floatName ?: "")
        }

        initGoldFloatClick()
    }

    /**
     * Unlike the coin and gold floats, an existing cash float found by tag is reused without
     * looking up its manager. New managers are registered with CashFloatManagerProxy.
     */
    private fun initCashFloatView() {
        if (isResumed.not()) return
        val hostActivity = activity ?: return
        var parentView = hostActivity.window?.decorView?.findViewWithTag<CashFloatView>("tag_crash_float_view_tag")
        cashFloatView = parentView
        if (parentView == null) {
            parentView = CashFloatView(hostActivity)
            cashFloatView = parentView
            parentView.tag = "tag_crash_float_view_tag"
            val floatView =
                hostActivity.window?.decorView?.findViewWithTag<FrameLayout>(FLOAT_PARENT_TAG)
            floatView?.let {
                val manager = FloatManager().with(hostActivity, cashFloatView, floatView)
                CashFloatManagerProxy.addFloatManager(hostActivity, manager)
            }
        }
        initCashFloatClick()
    }

    /**
     * Same reuse-or-create pattern for the cash-number float, registered with
     * CashNumFloatManagerProxy.
     */
    private fun initCashNumFloatView() {
        if (isResumed.not()) return
        val hostActivity = activity ?: return
        var parentView = hostActivity.window?.decorView?.findViewWithTag<CashNumFloatView>("tag_crash_num_float_view_tag")
        cashNumFloatView = parentView
        if (parentView == null) {
            parentView = CashNumFloatView(hostActivity)
            cashNumFloatView = parentView
            parentView.tag = "tag_crash_num_float_view_tag"
            val floatView =
                hostActivity.window?.decorView?.findViewWithTag<FrameLayout>(FLOAT_PARENT_TAG)
            floatView?.let {
                val manager = FloatManager().with(hostActivity, cashNumFloatView, floatView)
                CashNumFloatManagerProxy.addFloatManager(hostActivity, manager)
            }
        }
        initCashNumFloatClick()
    }

    private fun initCashNumFloatClick() {
        cashNumFloatView?.setOnFloatClickListener(object : BaseFloatView.OnFloatClickListener {
            override fun onClick(view: View) {
                cashNumFloatView?.trackClick(mViewTrack)
                // Logged-out users go through login first (loginSources 0), and the withdraw page
                // opens only if login reports success.
                if (!account().isLogin()) {
                    mine().jumpToLogin(Bundle().apply { putInt("loginSources", 0) }, false) {
                        if (it) {
                            jumpToWithdrawFromCashNum()
                        }
                    }
                } else {
                    jumpToWithdrawFromCashNum()
                }
            }

            override fun onSlideUpClick(view: View) {

            }
        })
    }

    /**
     * Opens the withdraw page under the H5 host path with the navigation bar hidden. Any exception
     * is logged instead of propagating.
     */
    protected fun jumpToWithdrawFromCashNum() {
        try {
            webProvider().startToH5(
                "${http().getHostPath(IHttp.Host.H5)}/sukan-playlet/qukane/withdraw/index.html?hideNav=true",
                null,
                false,
                null,
                context
            )
        } catch (e: Exception) {
            LOG.E(TAG, "jumpToWithdrawFromCashNum error: ${e.message}")
        }
    }

    private fun initCashFloatClick() {
        cashFloatView?.setOnFloatClickListener(object : BaseFloatView.OnFloatClickListener {
            override fun onClick(view: View) {
                // The cash float click uploads tracked time with no buffer, then opens the welfare
                // half page with the short_play_cash task type.
                duration?.uploadDuration(0)
                cashFloatView?.trackClick(mViewTrack)
                showWelfareHalf("short_play_cash")
            }

            override fun onSlideUpClick(view: View) {

            }
        })
        cashFloatView?.setOnTaskListener(object : BaseFloatView.OnTaskListener {
            // Uploads tracked time with DURATION_BUFFER when the cash float asks for it.
            override fun uploadDuration() {
                duration?.uploadDuration(DURATION_BUFFER)
            }
        })
    }

    /**
     * True within 10 points of 100: 90 gives true, 89.5 gives false, and null gives false.
     */
    private fun isNear100(progress: Float?): Boolean {
        progress?.let {
            return 100 - it <= 10
        }
        return false
    }


    /**
     * Tracks a finished circle with the model's current circle index, the coins earned and the
     * task status.
     */
    private fun perCircleComplete(coinNum: Int) {
        TrackUtils.track(mViewTrack, "get_mod_pendant", JSONObject().apply {
            putIfAbsent("position", "pendant")
            putIfAbsent("task_name", "duration_daily")
            putIfAbsent("content_id", "" + (coinTaskViewModel.currentToaCircle))
            putIfAbsent("content_number", "" + coinNum)
            putIfAbsent("task_status", "" + coinTaskViewModel.taskStatus)
            putIfAbsent("content_type", "1")
        })
    }

    /**
     * Hides the slide-up part on the resume after a pause when no slide-up task remains. Otherwise
     * it refreshes the data shown on the visible float.
     */
    private fun refreshSlideShowData(isFromResume: Boolean) {
        if (isFromResume && isPaused && SlideUpTaskManager.currentTask == null) {
            hideSlideUp()
            return
        }
        if (mFloatView?.visibility == View.VISIBLE) {
            mFloatView?.setShowData()
        } else if (goldFloatView?.visibility == View.VISIBLE) {
            goldFloatView?.setShowData()
        }
    }

    /**
     * A null allCircleFinish value counts as 0, meaning not finished.
     */
    private fun isAllCircleFinish() = (coinTaskViewModel?.allCircleFinish?.value ?: 0) > 0

    private fun showWelfareHalf(taskType: String = "") {
        // The first argument tells the welfare page whether the host activity is the episode
        // player.
        ThirdWebUtil.showWelfareHalf(activity is EpisodesSetPlayActivity, taskType)
    }

    /**
     * Requests the server's read time for named accounts. The success result is not used here, and
     * errors go to SubscriberWrapper's default handling.
     */
    private fun fetchServerDuration() {
        var viewModel = DurationReportViewModel()
        viewModel.getUserReadTime(object :
            SubscriberWrapper<UserInfo>() {
            override fun onSuccess(result: UserInfo?) {
            }

            override fun onError(e: Throwable) {
                super.onError(e)
            }
        })

    }
}
