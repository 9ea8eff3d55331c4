/*
 * Runs a vertically paged video feed and acts as the base class for every feed screen. It builds a
 * ShortVideoSceneView, creates the view model named by the subclass's type argument, and registers
 * item delegates that choose a page layout for each item. Player events arrive in onEvent, which
 * maps each event code to hooks such as onStartPlay, onPausePlay and onCompletion. Those hooks
 * update isPlaying, send reports, feed PlayTimeManager and write play history. onCreateView must
 * create the view model and views before onViewCreated calls initData. isResume, set in onResume
 * and cleared in onPause, gates auto-play, tracking and drag-seek data.
 */
package com.torbedor.shortplay.player.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.bytedance.playerkit.player.Player
import com.bytedance.playerkit.player.PlayerEvent
import com.bytedance.playerkit.player.event.InfoProgressUpdate
import com.bytedance.playerkit.player.event.StateError
import com.bytedance.playerkit.player.playback.PlaybackController
import com.bytedance.playerkit.player.playback.VideoView
import com.bytedance.playerkit.player.volcengine.VolcPlayer
import com.bytedance.playerkit.utils.event.Dispatcher
import com.bytedance.playerkit.utils.event.Event
import com.torbedor.app.account.api.account
import com.torbedor.app.track.ITrackPage
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.BlockExt
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.event.SceneActionStartPlaybackError
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.BottomTipBlock
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.itemdelegate.TeenagerModeDelegate
import com.torbedor.base.EvaActivity
import com.torbedor.base.FragmentBase
import com.torbedor.base.MainViewModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.PlayHistory
import com.torbedor.base.observer.LikeOrCollectObserver
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.IFeedFragment
import com.torbedor.base.router.IMine
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.router.OnFeedFragmentStatusListener
import com.torbedor.base.utils.FeatureLog
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.mine.observer.FollowObserver
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.router.api.Router
import com.torbedor.shortplay.FragmentViewModelProperty
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.PlayTimeManager
import com.torbedor.shortplay.player.ViewFactory
import com.torbedor.shortplay.player.ad.AnchorAdViewModel
import com.torbedor.shortplay.player.adapter.ShortVideoAdDelegate
import com.torbedor.shortplay.player.block.AutoCollectBlock
import com.torbedor.shortplay.player.block.ConfigBlock
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.shortplay.player.itemdelegate.ShortPlayDelegate
import com.torbedor.shortplay.player.itemdelegate.TriviaDelegate
import com.torbedor.shortplay.player.listener.IPlayingCallback
import com.torbedor.shortplay.player.player.PageNameHelper
import com.torbedor.shortplay.player.player.UrlLoadStrategy
import com.torbedor.shortplay.player.provider.FeedFragmentManager
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.enterEventName
import com.torbedor.shortplay.player.ui.view.CircleRefreshHeader
import com.torbedor.shortplay.sls.CSJReport
import com.torbedor.shortplay.sls.PlayerTechTrace
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.livedatabus.LiveDataBus

import io.reactivex.disposables.Disposable

import java.lang.reflect.ParameterizedType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * M is found by reflection in genericViewModel, so the runtime class's direct superclass must be
 * this class with a concrete AbsFeedViewModel subtype as its first type argument.
 */
abstract class BaseFeedFragment<M : AbsFeedViewModel> : FragmentBase(), ITrackPage,
    IFeedFragment, IPlayingCallback, Dispatcher.EventListener {
    /**
     * Stays null until genericViewModel runs in onCreateView. Every later use is null-safe, so a
     * failed lookup silently disables loading and binding.
     */
    protected var mViewModel: M? = null
    /**
     * Set only in onStartPlay, when the item is non-null and the fragment is resumed. The getter
     * is renamed on the JVM because the property getter would clash with getVideoItem() below.
     */
    protected var videoItem: VideoModel? = null
        @JvmName("videoItemValue") get

    /**
     * Callback for getVodSdkInitStatus; it receives each Boolean posted under the "init_voc_sdk"
     * bus key.
     */
    interface IVodSdkStatusListener {
        fun onEvent(status: Boolean)
    }

    /**
     * Shared player state. It carries the pause and resume requests that initData observes, plus
     * the follow, like and collect change maps that the global observers fill and onResume clears.
     */
    val feedPlayerViewModel: FeedPlayerViewModel by FragmentViewModelProperty(
        FeedPlayerViewModel::class.java
    )
    /**
     * Index of the last page accepted by the page-change callback. Reselecting the same uuid does
     * not update it.
     */
    var mSelectPosition = 0
    var mOnFeedFragmentStatusListener: OnFeedFragmentStatusListener? = null
    var videoSceneview: ShortVideoSceneView? = null
        @JvmName("videoSceneviewValue") get
    /**
     * onViewCreated sets this to true and initData clears it, so the first refresh check in
     * initData only runs on that pass.
     */
    private var isFirstEnter = true
    private var followDisposable: Disposable? = null
    private var likeAndCollectDisposable: Disposable? = null
    var mRootView: View? = null
    var isResume = false
    /**
     * Cached A/B value for "auto_next", fetched lazily in playCompleted. It is fetched again while
     * it is still null or empty.
     */
    private var isNextPlayValue: String? = null
    private var mPageState = 0 //滑动状态
    var anchorAdViewModel: AnchorAdViewModel? = null
    /**
     * The getter is renamed on the JVM because the Kotlin getter for isPlaying would clash with
     * the isPlaying() function below. It becomes true on start or restart and false on pause, stop
     * or error.
     */
    @get:JvmName("isPlayingValue")
    protected var isPlaying = false
    /**
     * Created lazily in onViewCreated or on the first onEvent. Both places require videoSceneview
     * to be non-null.
     */
    var playerTechTrace: PlayerTechTrace? = null
    var initUrlLoadStrategy: UrlLoadStrategy? = null
    /**
     * Tracks watch sessions keyed by "playId-order" strings built in onEvent.
     */
    var playTimeManager = PlayTimeManager()
    /**
     * Built on first access as a hash set copy of Const.listRetryCode, which makes membership
     * checks constant-time.
     */
    val errorCodeSet: Set<Int> by lazy { Const.listRetryCode.toHashSet() }
    /**
     * Account name last seen, recorded in onViewCreated and in each onResume. A different name on
     * resume clears the change maps.
     */
    var loginName = ""
    protected var bottomTipBlock: BottomTipBlock? = null

    private var isSetEnableMoreInErrorView = true

    /**
     * Stays -1 until setBottomMargin is called. The value is kept so that onAttach can apply it
     * again when it is above 0.
     */
    private var mBottomMargin: Int = -1

    /**
     * 手动加载更多时始终开启上拉加载，否则仅在滑到最后一条时开启
     * @param position Int
     */
    private fun setEnableLoadMore(position: Int) {
        if (enableManualLoadMore()) {
            videoSceneview?.getSmartRefreshLayout()?.setEnableLoadMore(true)
        } else {
            // Load-more is on only on the last page. For example, with 5 adapter items, position 4
            // gives 4 + 1 == 5, which enables it, while position 3 disables it. With no adapter
            // the size counts as 0.
            videoSceneview?.getSmartRefreshLayout()?.setEnableLoadMore(position + 1 == (videoSceneview?.pageView()?.getMAdapter()?.items?.size ?: 0))
        }
    }

    /**
     * Explicit getter; the property's own JVM getter is renamed to videoSceneviewValue.
     */
    fun getVideoSceneview(): ShortVideoSceneView? = videoSceneview

    fun getVideoItem(): VideoModel? = videoItem

    fun isPlaying(): Boolean = isPlaying

    /** The episode on the current page; null on another item (an ad, a guidance page). */
    @get:JvmName("currentPlayVideoDataValue")
    val currentPlayVideoData: VideoModel? get() = getCurrentPlayVideoData()

    /**
     * Block manager of the page currently shown. pageVideoModel and videoView read typed data from
     * it, and they return null while no page is bound.
     */
    fun pageBlockManager(): BlockManager? = videoSceneview?.pageView()?.currentChildManager

    fun pageVideoModel(): VideoModel? = pageBlockManager()?.getData(VideoModel::class.java)

    fun videoView(): VideoView? = pageBlockManager()?.getData(VideoView::class.java)

    fun playbackController(): PlaybackController? = videoSceneview?.pageView()?.controller()

    fun player(): Player? = videoSceneview?.pageView()?.controller()?.player()


    /**
     * Builds the "task_play_check" tracking event. Live player state is added only when vid
     * matches the item that last started. Otherwise is_play is reported as false.
     */
    private fun taskPlayCheck(title: String?, vid: String?) {
        try {
            val trackParams = JSONObject()
            if (vid == videoItem?.vid) {
                putIfAbsent(
                    trackParams,
                    "is_play",
                    videoSceneview?.pageView()?.getPlayer()?.isPlaying() == true
                )
                putIfAbsent(trackParams, "stay_time", getPlayTime())
                // -3 marks a missing player in the reported progress.
                putIfAbsent(
                    trackParams, "progressbar_time",
                    videoSceneview?.pageView()?.getPlayer()?.getCurrentPosition() ?: -3L
                )
            } else {
                putIfAbsent(trackParams, "is_play", false)
            }
            // Stays false when the main provider is not registered with the router.
            var agree = false
            (Router.getInstance().getProvider("/main/main/main/") as? IMainProvider)?.let {
                agree = it.isPrivacyAgreed()
            }
            putIfAbsent(trackParams, "is_agree_privacy", agree)
            // String concatenation turns a null title or vid into the text "null" instead of
            // failing.
            putIfAbsent(trackParams, "duanshipin_name", "" + title)
            putIfAbsent(trackParams, "duanshipin_id", "" + vid)
            TrackUtils.track(mViewTrack, "task_play_check", trackParams)

        } catch (ignored: Throwable) {
        }
    }

    /**
     * Reads the first actual type argument of the generic superclass and asks a fragment-scoped
     * ViewModelProvider for that class. The unchecked cast to M depends on that argument being M
     * itself.
     */
    private fun genericViewModel() {
        val trueType = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        if (trueType.isNotEmpty()) {
            mViewModel = ViewModelProvider(this).get((trueType[0] as Class<*>).asSubclass(
                AbsFeedViewModel::class.java
            )) as M
        }
        mViewModel?.setFragment(this)
    }

    /**
     * loadMoreOpt must be registered before the refresh below so that the first result is
     * observed. Both Rx subscriptions live until onDestroyView disposes them.
     */
    protected open fun initData() {
        loadMoreOpt()
        feedPlayerViewModel.pausePlay.observe(viewLifecycleOwner) {
            if (it) videoSceneview?.pageView()?.onPause()
        }
        feedPlayerViewModel.resumePlay.observe(viewLifecycleOwner) {
            if (it) videoSceneview?.pageView()?.onResume()
        }
        followDisposable = FollowObserver.getInstance().subject.subscribe {
            it?.apply {
                // A follow_status of 2 is stored as followed (true) under author_code; any other
                // status is stored as false.
                feedPlayerViewModel.followChangeMap[author_code] = follow_status == 2
            }
        }
        likeAndCollectDisposable = LikeOrCollectObserver.getInstance().subject.subscribe {
            // Events without a video are ignored, as are videos without collectionInfo.
            if (it?.videoItem == null) return@subscribe
            LOG.i("BaseFeedFragment==$it")
            val videoItem = it.videoItem
            val collectionInfo = videoItem?.collectionInfo
            if (collectionInfo != null) {
                // likeOrCollect 1 is a like, stored under "playId_order" (for example playId "p",
                // order 3 gives "p_3"). 2 is a collect, stored under playId. handleType 1 stores
                // true and calls the matching hook; any other value stores false.
                if (it.likeOrCollect == 1) {
                    if (it.handleType == 1) {
                        onLiked(it.videoItem!!)
                    }
                    feedPlayerViewModel.likeChangeMap["${collectionInfo.playId}_${collectionInfo.order}"] =
                        it.handleType == 1
                } else if (it.likeOrCollect == 2) {
                    if (it.handleType == 1) {
                        onCollected(it.videoItem!!)
                    }
                    feedPlayerViewModel.collectChangeMap[collectionInfo.playId] =
                        it.handleType == 1
                }
            }
        }
        // The first load happens only when the view model holds no items on first entry. A
        // subclass can return true from delayLoadData to start it itself later.
        if ((mViewModel?.getItemsCount() ?: 0) == 0 && isFirstEnter) {
            if (!delayLoadData()) {
                refresh()
            }
        }
        isFirstEnter = false
    }

    open fun delayLoadData(): Boolean {
        return false
    }

    open fun enableContinuePlay(): Boolean {
        return false
    }

    open fun onCollected(videoItem: VideoModel) {

    }

    open fun onLiked(videoItem: VideoModel) {

    }

    open fun onPageSelected(position: Int) {
        setEnableLoadMore(position)
    }

    open fun onVideoViewBind(currentPlayVideoData: VideoModel?) {

    }

    open fun onPageScrollStateChanged(state: Int) {

    }

    open fun onPageSelectDuplicate() {

    }

    /**
     * With no account name yet, the refresh waits for the "key_get_first_visitor_info" bus value.
     * Otherwise it refreshes at once.
     */
    open fun refresh() {
        if (TextUtils.isEmpty(account().name)) {
            LiveDataBus.get().withSticky("key_get_first_visitor_info", String::class.java)
                .observe(this) {
                    mViewModel?.refresh()
                }
        } else {
            mViewModel?.refresh()
        }
    }

    /**
     * Must run after genericViewModel, because the data source binding, the URL strategy and the
     * refresh listeners all need mViewModel.
     */
    protected open fun initView() {
        videoSceneview = mRootView?.findViewById(R.id.video_sceneview)

        // Stores the subclass's continue-play flag in the scene's block manager for the blocks to
        // read.
        blockManager()?.let { BlockExt.continuePlay(it, enableContinuePlay()) }
        // the selected page and the next ones get their play URLs ahead of a swipe
        initUrlLoadStrategy = mViewModel?.let { UrlLoadStrategy(it) }
        videoSceneview?.run {
            mViewModel?.let {
                pageView().bindLifecycleOwnerAndDataSource(viewLifecycleOwner, it)
                // Gives the view model the same adapter the page view renders, so that data
                // updates reach the visible pages.
                it.setAdapter(pageView()?.getAdapter())
            }
            // Makes this fragment the listener whose onEvent receives every player event of the
            // page view.
            pageView().addPlaybackListener(this@BaseFeedFragment)
            pageView().setFocusLossPause(true)
            pageView().adapterApply {
                // Delegates are indexed in order: 0 ShortVideoAdDelegate, 1 ShortPlayDelegate, 2
                // TeenagerModeDelegate and 3 TriviaDelegate. The linker below returns one of these
                // indexes per item, and any unknown sceneId falls back to 0.
                register(VideoModel::class)
                    .to(
                        ShortVideoAdDelegate(),
                        ShortPlayDelegate(
                            this@BaseFeedFragment,
                            this@run.blockManager,
                            anchorAdViewModel,
                            object : ShortPlayDelegate.InitViewCallback {
                                override fun onViewInit(itemView: View) {

                                }

                            }
                        ),
                        TeenagerModeDelegate(this@BaseFeedFragment,this@run.blockManager,object : TeenagerModeDelegate.InitViewCallback {
                            override fun onViewInit(itemView: View?) {

                            }

                        }),
                        TriviaDelegate(
                            this@BaseFeedFragment,
                            this@run.blockManager,
                            object : TriviaDelegate.InitViewCallback {
                                override fun onViewInit(itemView: View) {

                                }

                            }
                        )
                    )
                    .withLinker { _, item ->
                        when (item.sceneId) {
                            "" -> 0
                            // a drama's episode: its full page (ShortPlayDelegate), the video alone in teenager mode
                            ShortVideoScene.ID -> {
                                if (TeenagerModeManager.isOpenTeenager()){
                                    2
                                }else{
                                    1
                                }
                            }
                            TriviaScene.ID -> 3
                            else -> 0
                        }
                    }
            }
            // Subclasses opt in through isAutoCollect. ConfigBlock and BottomTipBlock are always
            // added, and bottomTipBlock keeps a reference for subclasses.
            if (isAutoCollect()) {
                addBlock(AutoCollectBlock(this))
            }
            bottomTipBlock = BottomTipBlock()
            bottomTipBlock?.let {
                addBlock(it)
            }
            addBlock(ConfigBlock(this@BaseFeedFragment))
            pageView().setPageName(PageNameHelper.pageName(this@BaseFeedFragment))
        }
        // The view model handles pull-to-refresh and load-more. Their results come back through
        // getLoadMoreEvent in loadMoreOpt.
        mViewModel?.let {
            videoSceneview?.setOnRefreshListener(it)
            videoSceneview?.setOnLoadMoreListener(it)
        }
        videoSceneview?.getSmartRefreshLayout()
            ?.setRefreshHeader(CircleRefreshHeader(context!!, null, 0, 24))
        videoSceneview?.setRefreshEnabled(true)
        videoSceneview?.pageView()?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // TextUtils.equals(null, "-1") is false, so a first item without a uuid still counts
            // as a new selection. After that, two consecutive null uuids count as a duplicate.
            var lastItemId: String? = "-1"
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                mPageState = state
                this@BaseFeedFragment.onPageScrollStateChanged(state)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val item = videoSceneview?.pageView()?.getDataByPosition(position)
                val itemToken = item?.uuid
                // Selecting the same item again only calls onPageSelectDuplicate. It skips the
                // subclass hook, URL prefetch, position update and outer listener.
                if (TextUtils.equals(itemToken, lastItemId)) {
                    this@BaseFeedFragment.onPageSelectDuplicate()
                    return
                }
                lastItemId = itemToken
                //位置选中回调
                this@BaseFeedFragment.onPageSelected(position)
                initUrlLoadStrategy?.onPageSelected(videoSceneview?.pageView()?.viewPager(), position)
                mSelectPosition = position
                if (item != null) {
                    mOnFeedFragmentStatusListener?.onPageSelected(position, item)
                }
            }
        })
    }

    /**
     * Turns view-model request events into refresh-layout state. Loading shows the spinner only
     * while no data is present. Success finishes the refresh or load-more. Error finishes with no
     * further pages.
     */
    protected open fun loadMoreOpt() {
        mViewModel?.getLoadMoreEvent()?.observe(viewLifecycleOwner) {
            val sceneView = videoSceneview
            when (it) {
                is RequestEvent.Loading -> {
                    val items = mViewModel?.getDataSource()?.value
                    if (items.isNullOrEmpty()) {
                        sceneView?.showLoadingMore()
                    }
                }
                is RequestEvent.Success -> {
                    sceneView?.finishLoad(true, it.isRefresh, it.hasNext)
                    if (it.isRefresh) {
                        refreshResult(it.videoModels)
                    } else {
                        sceneView?.getSmartRefreshLayout()?.finishLoadMore(true)
                        loadMoreResult(it.videoModels)
                    }
                }
                is RequestEvent.Error -> {
                    // The first finishLoad argument is true only for error code 1001005.
                    // failResult then lets a subclass react.
                    sceneView?.finishLoad(it.code == 1001005, it.isRefresh, false)
                    failResult()
                }
            }
        }
    }

    /**
     * A refresh that returns exactly one item switches load-more on, whatever the current page.
     */
    open fun refreshResult(it: List<VideoModel>?) {
        if (it?.size == 1) {
            videoSceneview?.getSmartRefreshLayout()?.setEnableLoadMore(true)

        }
    }

    /**
     * An empty or null page of results marks the list as having no more data.
     */
    open fun loadMoreResult(it: List<VideoModel>?) {
        if (it.isNullOrEmpty()) {
            videoSceneview?.getSmartRefreshLayout()?.setNoMoreData(true)
        }
    }

    open fun failResult() {

    }

    /**
     * The order is fixed: root view first, then the view model, then initView, which binds views
     * to that view model.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView =
            ViewFactory.getShortFeedRootView(context!!) as FrameLayout
        genericViewModel()
        initView()
        return mRootView
    }

    /**
     * Disposing here stops the global observers from writing into this fragment's maps after its
     * view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        followDisposable?.dispose()
        followDisposable = null
        likeAndCollectDisposable?.dispose()
        likeAndCollectDisposable = null
    }

    override fun getPageName(): String {
        return "短视频播放器"
    }

    /**
     * Reports how far playback got before the error. The percentage uses integer division, for
     * example 5000 of 20000 ms gives 25, and 0 when the duration is unknown.
     */
    override fun onError(type: Int, msg: String, errCode: Int) {
        isPlaying = false
        LOG.E(TAG, "onError msg =$msg" + "code =" + errCode)
        val duration = videoSceneview?.pageView()?.controller()
            ?.player()?.getDuration() ?: 0
        val playTime = videoSceneview?.pageView()?.controller()
            ?.player()?.getCurrentPosition() ?: 0
        CSJReport.reportVideoOver(
            getCurrentPlayVideoData(), playTime,
            if (duration > 0) playTime * 100 / duration else 0, "播放错误"
        )
    }

    /**
     * Handles the end of a video by the "auto_next" A/B value. For "exp-1" or "exp-2" it opens the
     * collection player (swiping after 300 ms) or, if autoGoNext allows, swipes to the next video.
     * For any other value it starts playback of the same page again.
     */
    private fun playCompleted() {
        if (TextUtils.isEmpty(isNextPlayValue)) {
            val ab = Router.getInstance().getProvider("/main/main/ab/")
            isNextPlayValue = (ab as? IABConfigProvider)?.getABValue("auto_next")
        }
        LOG.e("isNextPlayValue :" + isNextPlayValue)
        if (isNextPlayValue == "exp-1" || isNextPlayValue == "exp-2") {
            if (gotoCollectPlayer()) {
                HandlerUtil.postDelay(300) {
                    videoSceneview?.pageView()?.swipeToNextVideo()
                }
            } else if (autoGoNext()) {
                videoSceneview?.pageView()?.swipeToNextVideo()
            }
        } else {
            videoSceneview?.pageView()?.controller()?.startPlayback()
        }
    }

    open fun autoGoNext(): Boolean {
        return true
    }

    /**
     * Opens the next episode in the collection player and returns true only when the experiment
     * allows it, the item is collection type 1 or 2, and this is a theater or recommend feed. For
     * example, currentCount 10 with order 3 opens episode 4, while order 10 returns false.
     */
    private fun gotoCollectPlayer(): Boolean {
        val currentPlayVideoData = getCurrentPlayVideoData() ?: return false
        val abProvider = IABConfigProvider.getOrNull()
        if (abProvider?.isJumpToCollectPlayerExperiment() != true) {
            LOG.e("gotoCollectPlayer : A/B实验不允许, 不进入合集播放器")
            return false
        }
        if (currentPlayVideoData.collectionInfo?.collectionType == 1 || currentPlayVideoData.collectionInfo?.collectionType == 2) {
            val from = if (this is TheaterFeedFragment) {
                IPlayerProvider.EpisodesFromPage.THEATER_FEED
            } else if (this is RecommendFeedFragment) {
                IPlayerProvider.EpisodesFromPage.RECOMMENDED_FEED
            } else {
                LOG.e("gotoCollectPlayer : 页面不对, 不进入合集播放器")
                return false
            }
            LOG.e("gotoCollectPlayer : 尝试进入合计播放器")
            val albumName = currentPlayVideoData.collectionInfo?.playId
            if (!albumName.isNullOrEmpty()) {
                val collectNum = currentPlayVideoData.collectionInfo?.currentCount
                if (collectNum != null && collectNum > (currentPlayVideoData.collectionInfo?.order ?: 0)) {
                    IPlayerProvider.insOrNull()?.goEpisodesPlay(
                        (currentPlayVideoData.collectionInfo?.order ?: 0) + 1,
                        albumName

                    )
                    return true
                }
            }
        }
        return false
    }

    /**
     * Saves the progress on external models, records history and reports the pause with its
     * percentage of duration.
     */
    override fun onPausePlay(item: VideoModel?, progress: Long) {
        playerTechTrace?.pause()
        isPlaying = false
        (item as? ExternalVideoModel)?.setWatchProgress(progress)
        trackToHistory(item)
        val player = videoSceneview?.pageView()?.controller()
        val duration = player?.player()?.getDuration() ?: 0
        CSJReport.reportVideoOver(
            getCurrentPlayVideoData(), progress,
            if (duration > 0) progress * 100 / duration else 0, "暂停pause"
        )
    }

    /**
     * Chooses what happens after a video ends based on the concrete subclass. Every path except
     * the paused background case in the recommend feed ends with the "播放完成" report below.
     */
    override fun onCompletion(item: VideoModel?, progress: Long) {
        if (this is EpisodesDetailsFeedFragment) {
            if (isShowingDialog()) {
                videoSceneview?.pageView()?.controller()?.player()?.start()
            } else {
                videoSceneview?.pageView()?.swipeToNextVideo()
            }
        }
        if(this is ShortVideoDetailsFeedFragment){
            // The index after the current one is taken before swiping. If it is outside 0 until
            // itemCount, for example 5 when there are 5 items, the current player restarts
            // instead.
            val currentItem = videoSceneview?.pageView()?.viewPager()?.currentItem?.plus(1)
            val itemCount = videoSceneview?.pageView()?.viewPager()?.adapter?.itemCount
            if(isShowingDialog()){
                videoSceneview?.pageView()?.controller()?.player()?.start()
            }else{
                videoSceneview?.pageView()?.swipeToNextVideo()
                if (currentItem != null && itemCount != null && ((currentItem < 0) || (currentItem >= itemCount)))
                    videoSceneview?.pageView()?.controller()?.player()?.start()
            }
        }else if(this is TriviaDetailsFeedFragment){
            if(isShowingDialog()){
                videoSceneview?.pageView()?.controller()?.player()?.start()
            }else{
                videoSceneview?.pageView()?.swipeToNextVideo()
            }
        } else if (this is RecommendFeedFragment) {
            if (!isResume){  //后台无法自动播放
                videoSceneview?.pageView()?.controller()?.pausePlayback()
                return
            }
            val order = item?.collectionInfo?.order
            val totalNumber = item?.collectionInfo?.currentCount
            // At the last episode (order equals currentCount) the feed moves on. Two null values
            // also compare equal, so an item without collection info swipes too.
            if(order == totalNumber){
                videoSceneview?.pageView()?.swipeToNextVideo()
            } else if (PopManager.isSoftUpdatePopDone() && IMainProvider.insOrNull()?.isShowHalfLoginDialogShowing() != true) {
                // 软更新弹窗已结束且半屏登录弹窗未显示时进入合集播放器
                val albumName = item?.collectionInfo?.playId
                if (item != null && albumName != null) {
                    val from = "推荐页-自动播放下一集"
                    val jumpType = "AUTO"
                    val bundle = Bundle()
                    bundle.putString("from_scene", from)
                    bundle.putString("jump_type", jumpType)
                    val chainId = when (item) {
                        is ExternalVideoModel -> {
                            item.chainId ?: ""
                        }

                        else -> ""
                    }
                    // The item is recorded as pending before navigating, so progress can be picked
                    // up on the episodes screen.
                    PlayProgressSync.setPendingVideoItem(item)
                    IPlayerProvider.insOrNull()?.goEpisodesPlay(
                        (item.collectionInfo?.order ?: 0) + 1,
                        albumName,
                        bundle,
                        null,
                        chainId
                    )
                }
            } else {
                videoSceneview?.pageView()?.controller()?.player()?.start()
            }
        } else if (this is ShortvideoFeedFragment) {
            // Only collection type 2 opens the episodes player. Any other type swipes, or replays
            // if a dialog is showing.
            val isCollect = item?.collectionInfo?.collectionType == 2
            if (isCollect) {
                val albumName = item?.collectionInfo?.playId
                if (item != null && albumName != null) {
                    val from = "短视频页-自动播放下一集"
                    val jumpType = "SHORTVIDEO_FEED_AUTO"
                    val bundle = Bundle()
                    bundle.putString("from_scene", from)
                    bundle.putString("jump_type", jumpType)

                    val chainId = when (item) {
                        is ExternalVideoModel -> {
                            item.chainId ?: ""
                        }

                        else -> ""
                    }
                    PlayProgressSync.setPendingVideoItem(item)
                    IPlayerProvider.insOrNull()?.goEpisodesPlay(
                        (item.collectionInfo?.order ?: 0) + 1,
                        albumName,
                        bundle,
                        null,
                        chainId
                    )
                }
            } else {
                if (isShowingDialog()) {
                    videoSceneview?.pageView()?.controller()?.player()?.start()
                } else {
                    videoSceneview?.pageView()?.swipeToNextVideo()
                }
            }
        }

        // The report uses the current page's item and the progress passed in, so it follows
        // whatever page is current after a swipe.
        val player = videoSceneview?.pageView()?.controller()
        val duration = player?.player()?.getDuration() ?: 0
        CSJReport.reportVideoOver(
            getCurrentPlayVideoData(), progress,
            if (duration > 0) progress * 100 / duration else 0, "播放完成"
        )
    }

    open fun isShowingDialog(): Boolean {
        return false
    }

    /**
     * Playback that renders its first frame while the fragment is not resumed is paused at once.
     */
    override fun onFirstFramePrepare(item: VideoModel?) {
        playerTechTrace?.videoRenderStart((player()?.playerAdapter as? VolcPlayer)?.ttVideoEngine)

        Log.e("init-time", "${getPageName()} 首帧 time :${System.currentTimeMillis()}")
        if (!isResume) {
            videoSceneview?.pageView()?.controller()?.pausePlayback()
        }
    }

    override fun onProgress(item: VideoModel?, progress: Long) {

    }

    override fun onReStartPlay(item: VideoModel?, player: Player?, progress: Long) {
        isPlaying = true
    }

    /**
     * The trace starts before the null check. When not resumed, playback is paused if it was
     * playing and the method returns before isPlaying or videoItem changes.
     */
    override fun onStartPlay(item: VideoModel?, progress: Long, duration: Long) {
        playerTechTrace?.start()
        if (item == null) {
            return
        }

        if (!isResume) {
            if (isPlaying) {
                videoSceneview?.pageView()?.controller()?.pausePlayback()
            }
            return
        }
        isPlaying = true

        videoItem = item

        (item as? ExternalVideoModel)?.setWatchProgress(progress)
        trackToHistory(item)

        // The check runs 200 ms later and reads videoItem at that time, so a start in between
        // replaces the reported item.
        HandlerUtil.postDelay(200) {
            taskPlayCheck(videoItem?.desc, videoItem?.vid)
        }

        if (this is EpisodesDetailsFeedFragment) {
            if (this.isFirstStartPlay()) {
                // On the first start of the episodes details screen the report is sent only when
                // the playing order equals the requested sort. After that flag is cleared, every
                // start reports.
                if (this.getCurrentVideoSort() == this.getCurrentPlayVideoData()?.collectionInfo?.order) {
                    this.setFirstStartPlay(false)
                    CSJReport.reportStartPlay(getCurrentPlayVideoData())
                }
            } else {
                CSJReport.reportStartPlay(getCurrentPlayVideoData())
            }
        } else {
            CSJReport.reportStartPlay(getCurrentPlayVideoData())
        }
    }

    /**
     * Play history is written only by the episodes details and recommend feeds.
     */
    private fun isTrackToHistory(): Boolean {
        return this is EpisodesDetailsFeedFragment || this is RecommendFeedFragment
    }

    private fun trackToHistory(item: VideoModel?) {
        if (isTrackToHistory()) {
            // The history lookup and write run on the IO dispatcher. They are tied to the
            // fragment's lifecycleScope and cancelled with it.
            lifecycleScope.launch(Dispatchers.IO) {
                trackToHistoryCoroutine(item)
            }
        }
    }

    /** Puts [item]'s drama into the play history, where its watch time then adds up. */
    private fun trackToHistoryCoroutine(item: VideoModel?) {
        val playId = item?.collectionInfo?.playId?.takeIf { it.isNotEmpty() } ?: return
        val mine = IMine.insOrNull() ?: return
        // A record is created only when none exists for the playId, so repeated calls for the same
        // drama add nothing.
        if (mine.getLatestPlayedVideosOfCollection(playId) == null) mine.updateHistory(PlayHistory(playId))
    }

    /**
     * Uses the item passed in from the stopping controller, not the page currently shown, for both
     * the watch progress and the report.
     */
    override fun onStopPlay(item: VideoModel?, progress: Long) {
        if (item == null) {
            return
        }

        isPlaying = false

        (item as? ExternalVideoModel)?.setWatchProgress(progress)
        trackToHistory(item)

        val player = videoSceneview?.pageView()?.controller()
        val duration = player?.player()?.getDuration() ?: 0
        CSJReport.reportVideoOver(
            item, progress,
            if (duration > 0) progress * 100 / duration else 0, "播放结束"
        )
    }

    override fun onResume() {
        super.onResume()
        videoSceneview?.pageView()?.setPageName(PageNameHelper.pageName(this@BaseFeedFragment))
        isResume = true
        // A change of account clears the locally tracked follow, like and collect changes made
        // under the previous account.
        if (!TextUtils.equals(
                loginName,
                account().name
            )
        ) {
            //清空已改变的点赞/关注集合
            feedPlayerViewModel.followChangeMap.clear()
            feedPlayerViewModel.likeChangeMap.clear()
            feedPlayerViewModel.collectChangeMap.clear()
        }
        loginName = account().name
        // Marks this fragment as the top feed before sending the page-show event.
        FeedFragmentManager.setTopFeedFragment(this)
        trackShow()

        LOG.E(TAG, "BaseFeedFragment # onResume() ---")
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    override fun onEvent(event: Event?) {
        // Progress updates get no log message because they arrive continuously. Playback errors
        // log their code and message.
        val msg = if (event is SceneActionStartPlaybackError) {
            "(${event.code}):${event.errorMsg}"
        } else if (event is InfoProgressUpdate) {
            null
        } else {
            "$event"
        }

        msg?.also {
            LOG.E(TAG, "BaseFeedFrag#onEvent -> (${event?.code()}) -> $it")
        }
        getCurrentPlayVideoData()
        // Creates the trace if onViewCreated has not; videoSceneview!! throws if the view is
        // missing.
        if (playerTechTrace == null) {
            playerTechTrace = PlayerTechTrace(videoSceneview!!, this)
        }
        // Dispatches on the event code. Each branch logs its own name, then forwards to the
        // matching callback or trace method.
        when (event?.code()) {
            PlayerEvent.PLAYBACK_BIND_VIDEO_VIEW -> {
                Log.e("TAG_PLAYER", "BIND_VIDEO_VIEW")
                onVideoViewBind(getCurrentPlayVideoData())
            }
            PlayerEvent.PLAYBACK_BIND_PLAYER -> {
                Log.e("TAG_PLAYER", "BIND_PLAYER")
                onViewItemBind(getCurrentPlayVideoData())
            }
            PlayerEvent.STATE_COMPLETED -> {
                Log.e("TAG_PLAYER", "COMPLETED")
                playerTechTrace?.completed(event)
                onCompletion(
                    getCurrentPlayVideoData(),
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0
                )
            }
            PlayerEvent.INFO_VIDEO_RENDERING_START -> {
                Log.e("TAG_PLAYER", "VIDEO_RENDERING_START")
                onFirstFramePrepare(getCurrentPlayVideoData())
            }
            PlayerEvent.STATE_STARTED -> {
                Log.e("TAG_PLAYER", "STARTED")
                onStartPlay(
                    getCurrentPlayVideoData(),
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0,
                    videoSceneview?.pageView()?.controller()?.player()?.getDuration() ?: 0
                )
            }
            PlayerEvent.STATE_PAUSED -> {
                Log.e("TAG_PLAYER", "PAUSED")
                LOG.I("PlayTimeManager", "onEvent#STOPPED -> Notifying PlayTimeManager to stop session.")
                // Ends the play-time session of the current item, keyed "playId-order". An item
                // without collectionInfo gives "null-null".
                getCurrentPlayVideoData()?.let { model ->
                    playTimeManager.onPlaybackStop("${model.collectionInfo?.playId}-${model.collectionInfo?.order}")
                }
                onPausePlay(
                    getCurrentPlayVideoData(),
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0
                )
            }
            PlayerEvent.ACTION_RELEASE -> {
                Log.e("TAG_PLAYER", "RELEASE")
                playerTechTrace?.release(event)
            }
            PlayerEvent.STATE_RELEASED -> {
                Log.e("TAG_PLAYER", "RELEASE")
                playerTechTrace?.released(event)
            }
            PlayerEvent.INFO_BUFFERING_START -> {
                Log.e("TAG_PLAYER", "BUFFERING_START")
                playerTechTrace?.bufferingStart(event)
            }
            PlayerEvent.INFO_CACHE_UPDATE -> {
                Log.e("TAG_PLAYER", "CACHE_UPDATE")
                playerTechTrace?.cacheUpdate(event)
            }
            PlayerEvent.INFO_BUFFERING_END -> {
                Log.e("TAG_PLAYER", "BUFFERING_END")
                playerTechTrace?.bufferingEnd(event)
            }
            PlayerEvent.PLAYBACK_START -> {
                Log.e("TAG_PLAYER", "VIDEO_RENDERING_START")
                playerTechTrace?.startBack(event)
                onReStartPlay(
                    getCurrentPlayVideoData(), videoSceneview?.pageView()?.controller()
                        ?.player(),
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0
                )
            }
            PlayerEvent.PLAYBACK_STOP, PlayerEvent.STATE_STOPPED -> {
                Log.e("TAG_PLAYER", "STOP_PLAYBACK")
                playerTechTrace?.stopped(event)
                // The stopped video comes from the event owner's data source extra, which may
                // differ from the page currently shown.
                val controller = event?.owner(PlaybackController::class.java)
                val videoModel =
                    controller?.videoView()?.dataSource?.getExtra(
                        "extra_video_model",
                        VideoModel::class.java
                    )
                LOG.I("PlayTimeManager", "onEvent#STOPPED -> Notifying PlayTimeManager to stop session.")
                getCurrentPlayVideoData()?.let { model ->
                    playTimeManager.onPlaybackStop("${model.collectionInfo?.playId}-${model.collectionInfo?.order}")
                }
                onStopPlay(
                    videoModel,
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0
                )
            }
            PlayerEvent.STATE_ERROR -> {
                Log.e("TAG_PLAYER", "ERROR")
                playerTechTrace?.error(event)
                // Type 2 is passed for every player error; message and code come only from
                // StateError events.
                onError(
                    2,
                    if (event is StateError) "${event.e.message}" else "",
                    if (event is StateError) event.e.code else 0
                )
            }
            PlayerEvent.INFO_PROGRESS_UPDATE -> {
                // 记录播放进度
                val currentPosition = event!!.cast(InfoProgressUpdate::class.java).currentPosition
                getCurrentPlayVideoData()?.let { model ->
                    val itemId = "${model.collectionInfo?.playId}-${model.collectionInfo?.order}"
                    // Passes the position, the page's block manager and the subclass scene type so
                    // PlayTimeManager can count watch time for this item.
                    playTimeManager.onPlaybackProgress(itemId, currentPosition, pageBlockManager(), getSceneType())
                }
                onProgress(
                    getCurrentPlayVideoData(),
                    videoSceneview?.pageView()?.controller()?.player()?.getCurrentPosition() ?: 0
                )
            }
        }

    }

    /**
     * Scene type passed to PlayTimeManager; subclasses override the default 0.
     */
    open fun getSceneType(): Int {
        return 0
    }

    override fun onViewItemBind(item: VideoModel?) {

    }

    /**
     * Reported as stay_time in taskPlayCheck; the base returns 0.
     */
    open fun getPlayTime(): Long {
        return 0
    }

    /**
     * Requests URLs for the whole list, for example indexes 0 to 2 for three items. A null list
     * passes the range 0 to -1.
     */
    fun requestUrl(it: MutableList<out VideoModel>?) {
        mViewModel?.getVideoUrl(it, 0, (it?.size ?: 0) - 1, false)
    }

    /**
     * A zero target is ignored, and nothing happens outside a playback state. A completed or
     * paused player is started first and then seeks; otherwise it only seeks.
     */
    open fun seek(seekToPosition: Long) {
        if (seekToPosition == 0L)
            return
        val player = videoSceneview?.pageView()?.getPlayer() ?: return
        if (player.isInPlaybackState()) {
            if (player.isCompleted() || player.isPaused()) {
                player.start()
                FeatureLog.MiniWin.logD("来自 BaserFeedFrag 的 seek 动作 -1- $seekToPosition")
                player.seekTo(seekToPosition)
            } else {
                FeatureLog.MiniWin.logD("来自 BaserFeedFrag 的 seek 动作 -2- $seekToPosition")
                player.seekTo(seekToPosition)
            }
        }
    }

    open fun isAutoCollect(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isFirstEnter = true
        initData()
        loginName = account().name
        // The cast throws if the host is not an EvaActivity.
        val activity: EvaActivity = context as EvaActivity
        val viewModel = MainViewModel.getViewModel(activity)
        viewModel?.bottomSlide?.observe(viewLifecycleOwner) {
            // Drag-seek values from the shared main view model reach the page only while this
            // fragment is resumed.
            if (!isResume) return@observe
            videoSceneview?.pageView()?.putItemData("drag_seek_event", it)
        }
        mViewModel?.also { vm ->
            vm.setFragment(this)
            // Posted so the jump to the initial index runs after the current frame's work, with no
            // animation.
            videoSceneview?.post {
                videoSceneview?.pageView()?.viewPager()
                    ?.setCurrentItem(vm.getInitIndex(), false)
            }

            // A preset, non-empty data list turns off both refresh and load-more for this feed.
            vm.getDataList()?.also { videoList ->
                if (videoList.size > 0) {
                    videoSceneview?.getSmartRefreshLayout()?.setEnableRefresh(false)
                    videoSceneview?.getSmartRefreshLayout()?.setEnableLoadMore(false)
                }
            }
        }
        if (playerTechTrace == null) {
            playerTechTrace = PlayerTechTrace(videoSceneview!!, this)
        }
    }

    override fun setOnFeedFragmentStatusListener(l: OnFeedFragmentStatusListener) {
        mOnFeedFragmentStatusListener = l
    }


    /**
     * Returns -1 when there is no scene view or pager.
     */
    fun getCurrentItem(): Int {
        return videoSceneview?.pageView()?.viewPager()?.currentItem ?: -1
    }

    open fun enableManualLoadMore(): Boolean {
        return false
    }

    /**
     * Sends the page-entry event, named by enterEventName, only while resumed.
     */
    open fun trackShow() {
        if (isResume) {
            val eventName = enterEventName(this)
            TrackUtils.track(
                mViewTrack,
                eventName,
                JSONObject()
            )
        }
    }

    /**
     * Returns the adapter item at the pager's current index as a VodItem. Any exception, such as
     * an index outside the item list, gives null.
     */
    fun getRealCurrentVideoItem(): VodItem? {
        return videoSceneview?.pageView()?.let { pageView ->
            try {
                pageView.mAdapter.items[pageView.mViewPager.currentItem] as? VodItem
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Same lookup as getRealCurrentVideoItem, but typed to VideoModel, so non-video items such as
     * ads are null.
     */
    fun getCurrentPlayVideoData(): VideoModel? {
        return videoSceneview?.pageView()?.let { pageView ->
            try {
                pageView.mAdapter.items[pageView.mViewPager.currentItem] as? VideoModel
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * The listener fires for each Boolean posted under "init_voc_sdk" while this fragment's
     * lifecycle is active.
     */
    fun getVodSdkInitStatus(listener: IVodSdkStatusListener) {
        LiveDataBus.get().withSticky(
            "init_voc_sdk", Boolean::class.java
        ).observe(this@BaseFeedFragment) { status ->
            listener.onEvent(status)
        }
    }

    fun getAnchorAdViewMode(): AnchorAdViewModel? {
        return anchorAdViewModel
    }

    fun blockManager(): BlockManager? {
        return videoSceneview?.blockManager
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun getSelectPosition(): Int {
        return mSelectPosition
    }


    override fun getCurrentVideoItem(): VodItem? {
        return getRealCurrentVideoItem()
    }

    override fun getPageType(): String {
        return "videoplay"
    }

    /**
     * The margin is stored before the isAdded check so that onAttach can apply it later. When
     * added, it goes into both the scene's block manager and the page view's item data.
     */
    override fun setBottomMargin(bottomMargin: Int) {
        mBottomMargin = bottomMargin
        if (!isAdded) return
        videoSceneview?.blockManager?.putData(
            "ad_bottom_margin",
            bottomMargin
        )
        videoSceneview?.blockManager?.getData(ShortVideoPageView::class.java)?.putItemData(
            "ad_bottom_margin",
            bottomMargin
        )
    }

    fun setSetEnableMoreInErrorView(isEnable: Boolean) {
        this.isSetEnableMoreInErrorView = isEnable
    }



    companion object {
        val TAG = "BaseFeedFragment"
    }

    override fun onAttach(context: Context) {
        // onAttach runs before onCreateView, so these calls only reach a scene view kept from an
        // earlier view of this instance. Otherwise the null checks skip them.
        super.onAttach(context)
        if(mBottomMargin > 0){
            videoSceneview?.blockManager?.putData(
                "ad_bottom_margin",
                mBottomMargin
            )
            videoSceneview?.blockManager?.getData(
                ShortVideoPageView::class.java
            )?.putItemData(
                "ad_bottom_margin",
                mBottomMargin
            )
        }
    }
}
