/*
 * Runs the home recommendation short-play feed, keeping playback, the login guidance card and the
 * inserted promoted (hoist) video in step with the view model's LiveData list. Page selection sets
 * currentVideo, and later callbacks read it to seek on start, retry failed episodes and refresh
 * playback URLs. The hoist video is taken either from the provider on resume and on list changes,
 * or from the LiveDataBus, and is placed at index 0 once per refresh cycle; the player then
 * restarts, scrolls or stays put depending on where it was. refresh() prefers items preloaded by
 * ReloadViewModel, shown once the splash status allows. onResume compares the stored login flag
 * with the account to choose between a local card removal, a full reload or a progress sync.
 */
package com.torbedor.shortplay.player.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.bytedance.playerkit.player.Player
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.reload.ReloadViewModel
import com.torbedor.base.router.IMine
import com.torbedor.base.utils.AppKt
import com.torbedor.base.utils.DailyCountUtil
import com.torbedor.eva.hoist.api.HoistVideoData
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.collect.CollectPluginInfo
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.login.LoginGuidanceData
import com.torbedor.shortplay.player.utils.PlaySpeedRecordUtils
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.livedatabus.LiveDataBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 首页推荐列表
 */

@Module("feed")
@Route(path = "/main/feed/player/recommendFeed")
class RecommendFeedFragment : BaseRedPackAndAdFragment<RecommendFeedViewModel>() {

    // 登录引导页
    var isLogin = false

    /**
     * Highest list index selected since the last refresh. On later resumes it goes to
     * requestAndReplaceUnexposed, and refresh() and refreshResult put it back to 0.
     */
    private var maxExposedPosition = 0
    /**
     * Set only after a successful hoist insert and cleared by refresh(). It stops
     * tryInsertHoistVideoIfNeeded from inserting twice in one cycle; observeHoistData does not
     * check it.
     */
    private var hasTriedInsertHoist = false
    private var hoistPlayStarted = false // 标记是否已经开始播放投放剧
    /**
     * Holds the name of the last event sent through touFangEvent. handleHoistVideoSelected
     * compares it with the open-play event to skip that batch.
     */
    private var toufangCurrent: String = "" // 记录当前投放事件，用于避免重复上报
    private var toufangStatus: String = "" // 记录当前投放事件的状态

    var parentViewPager: ViewPager2? = null
    private var currentFeedPosition: Int = 0
    /**
     * The parent pager index seen at the last idle scroll state. It starts from
     * CollectPluginInfo.initIndex and is compared with currentFeedPosition to detect arriving on
     * this tab.
     */
    private var currentPagerPosition: Int = CollectPluginInfo.initIndex

    /**
     * Tracks a slide only when the parent pager settles on this tab after coming from another one.
     * Example: currentFeedPosition=0, the pager was idle at 1, and the user swipes to 0. It
     * settles with 1 != 0 and currentItem 0 == 0, so trackSlide fires. Later idle events at 0 then
     * match and do not fire again.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                if (currentPagerPosition != currentFeedPosition
                    && (parentViewPager?.currentItem ?: -1) == currentFeedPosition
                ) {
                    // 每次滑动完毕触发
                    trackSlide()
                }
                // Updated on every idle state so the next comparison uses the tab the user came
                // from. It is -1 when there is no parent pager.
                currentPagerPosition = parentViewPager?.currentItem ?: -1
            }
        }
    }

    /**
     * Set in onPageSelected. Read by the seek in onStartPlay, by the refreshed-model observer and
     * by the play error retry.
     */
    private var currentVideo: ExternalVideoModel? = null // 当前播放视频

    /**
     * Sums the progress gaps that addPlayDuration accepts as normal playback.
     */
    private var currentVideoTotalPlayTime: Long = 0L

    /**
     * Re-entrancy guard so a pause raised while the base class handles a pause is dropped.
     */
    private var isHandlingPausePlayEvent = false

    private var isHandlingStartPlayEvent = false

    /**
     * The progress from the previous onProgress tick. It is -1 before the first tick, so a first
     * tick at 500 ms counts as 501 ms.
     */
    private var prePlayProgress = -1L

    // 记录重试过的剧集和章节
    private val playErrorRetrySet = mutableSetOf<String>()

    // 是否是第一次onResume，用于判断首次加载和回到页面的区别
    private var isFirstResume = true

    /**
     * Takes the login state when the view is built so onResume can detect a login or logout that
     * happened elsewhere.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isLogin = account().isLogin
        LOG.e("onCreateView:"+isLogin)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initData() {
        super.initData()
        // A refreshed model replaces the current data only when playId and order both match. A
        // reply arriving after the user has moved on is ignored.
        mViewModel?.refreshVideoModel?.observe(viewLifecycleOwner) { model ->
            // 刷新后的视频与当前视频为同一集时，更新当前视频并刷新播放地址
            if (model.collectionInfo?.playId == currentVideo?.collectionInfo?.playId
                && model.collectionInfo?.order == currentVideo?.collectionInfo?.order) {
                currentVideo?.update(model)
                // Reloads the URL at mSelectPosition, the page the current video is taken from.
                getVideoSceneview()?.pageView()?.updateUrl(mSelectPosition)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Negative positions come from the pager before any data is bound and are ignored.
        if (position < 0) return
        
        // 检查数据范围，防止越界
        val dataList = mViewModel?.getDataSource()?.value
        val dataSize = dataList?.size ?: 0
        // The list can shrink between the pager's callback and this read, for example after the
        // guidance card is removed, so out-of-range positions return early.
        if (position >= dataSize) return
        
        // 记录最大曝光位置
        if (position > maxExposedPosition) {
            maxExposedPosition = position
        }
        
        // 再次获取数据，确保有效
        val itemModel = mViewModel?.getDataSource()?.value?.get(position)
        
        if(itemModel is ExternalVideoModel) {
            // 检查是否是投放剧
            if(itemModel.isHoistVideo){
                // Hoist handling runs before the guidance logic, so its exposure and events use
                // the position that was selected before the list may be rewritten.
                handleHoistVideoSelected(itemModel, position)
            }

            // 登录引导页
            handleLoginGuidanceLogic(position)

            // itemModel was read before handleLoginGuidanceLogic could replace the list, so the
            // instance kept here is the one the user selected.
            currentVideo = itemModel

            // The player may have been recreated for the new page, so the remembered speed is
            // applied again.
            fixPlayerSpeed()
            IMainProvider.insOrNull()?.onFragmentResume(this.javaClass.name)
        }
    }

    override fun onReStartPlay(item: VideoModel?, player: Player?, progress: Long) {
        super.onReStartPlay(item, player, progress)
    }

    override fun onStartPlay(item: VideoModel?, progress: Long, videoDuration: Long) {
        super.onStartPlay(item, progress, videoDuration)
        if (item == null) {
            return
        }
        // 防止重复处理
        if (isHandlingStartPlayEvent) {
            return
        }
        // The flag is set and cleared in the same call. It only blocks a nested onStartPlay
        // triggered by the seek or the float refresh below.
        isHandlingStartPlayEvent = true
        // 需要时跳转到记录的播放进度
        currentVideo?.let {
            // A pending seek from saved progress runs once. Clearing needSeek and seekTo stops
            // later restarts of the same item from jumping back.
            if (it.needSeek && it.seekTo > 0) {
                seek(it.seekTo)
                it.needSeek = false
                it.seekTo = 0
            }
        }
        FloatManagerProxy.refreshCurrentFloat()

        isHandlingStartPlayEvent = false
        fixPlayerSpeed()
    }

    override fun onPausePlay(item: VideoModel?, progress: Long) {
        if (isHandlingPausePlayEvent) return
        
        // The finally block clears the guard even if the base handler throws, so later pauses are
        // not dropped for good.
        isHandlingPausePlayEvent = true
        try {
            super.onPausePlay(item, progress)
        } finally {
            isHandlingPausePlayEvent = false
        }
    }

    override fun onCompletion(item: VideoModel?, progress: Long) {
        super.onCompletion(item, progress)
    }

    override fun onLiked(videoItem: VideoModel) {
        super.onLiked(videoItem)

        if (!isResumed) return
    }

    override fun onCollected(videoItem: VideoModel) {
        super.onCollected(videoItem)
        if (!isResumed) return

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        LOG.e("onResume:"+isLogin+", account().isLogin:"+account().isLogin)
        // Records which tab of the parent pager holds this fragment. pageChangeCallback uses it to
        // tell a real arrival apart.
        currentFeedPosition = parentViewPager?.currentItem ?: 0
        // 标记是否已重新刷新数据，避免与 refreshUnexposedContent 重复刷新
        var handledLoginChange = false
        // Moving from logged out to logged in only drops the guidance card locally and keeps the
        // list and playback position.
        if (!isLogin && account().isLogin) {
            // 未登录 ——> 已登录 本地移除登录引导页
            removeLoginGuidanceLocally()
            isLogin = account().isLogin
        } else if (isLogin && !account().isLogin) {
            // 已登录 ——> 退出登录 重新刷新数据
            getVideoSceneview()?.visibility = View.GONE
            getVideoSceneview()?.pageView()?.controller()?.stopPlayback()
            // Calls the base refresh directly, skipping this class's preloaded-item path, so the
            // list is fetched fresh for the logged-out state.
            super.refresh()
            isLogin = account().isLogin
            handledLoginChange = true
        } else {
            // 检查是否需要同步视频状态
            HandlerUtil.getCurrHandler().post {
                syncVideoIfNeed()
            }
        }
        
        // 退出登录已重新刷新数据时，跳过 refreshUnexposedContent 避免重复刷新
        if (!isFirstResume && !handledLoginChange) {
            refreshUnexposedContent()
        }
        
        if (isFirstResume) {
            isFirstResume = false
        }
        // 页面可见时检查是否有投放剧数据需要插入
        tryInsertHoistVideoIfNeeded()
    }

    /**
     * 处理投放剧被选中的逻辑
     * 首次在第0个位置选中时上报投放事件
     */
    private fun handleHoistVideoSelected(videoModel: ExternalVideoModel, position: Int) {
        // Exposure is tracked on every selection of a hoist item, while the open and play events
        // below are sent at most once per refresh cycle.
        LOG.I(TAG_HOIST, "投放剧被选中: position=$position, playId=${videoModel.collectionInfo?.playId}")
        
        // 上报投放视频曝光埋点
        trackHoistVideoExposure(videoModel)
        
        // 如果是首次在第0个位置选中且未开始播放，标记并上报投放事件
        if (!hoistPlayStarted && position == 0) {
            hoistPlayStarted = true

            //防止重复上报
            if(toufangCurrent != "task_toufang_openplay") {
                touFangEvent("task_toufang_openplay", "success")

                // Event order: open-play at once, get-play and start-play 100 ms later, and
                // first-frame at 500 ms.
                HandlerUtil.postDelay(100) {
                    touFangEvent("task_toufang_getplay", "success")
                    touFangEvent("task_toufang_startplay", "success")
                }
            }
            // First-frame is sent even when the open-play batch was skipped because that was the
            // last event recorded.
            HandlerUtil.postDelay(500) {
                touFangEvent("task_toufang_fistframeplay", "success")
            }
        }
    }

    /**
     * 处理登录引导页的插入与移除逻辑
     */
    private fun handleLoginGuidanceLogic(currentPosition: Int) {
        val dataList = mViewModel?.getDataSource()?.value ?: emptyList()
        // 1. 逻辑：检查当前选中的是否是引导页
        if (dataList.getOrNull(mSelectPosition) is LoginGuidanceData) {
            LOG.D(TAG_LOGIN_GUIDANCE, "滑过登录引导页，执行移除操作。")
            val newList = dataList.filterNot { it is LoginGuidanceData }
            mViewModel?.getDataSource()?.value = newList
        } else {
            // 2. 逻辑：检查是否满足插入条件
            val hasGuidance = dataList.any { it is LoginGuidanceData }
            // DailyCountUtil's counter for this key must still be 0, so the card is inserted at
            // most once until that counter resets.
            val canShow = DailyCountUtil.get(LOGIN_GUIDANCE_SHOW_KEY) < 1
            
            LOG.D(TAG_LOGIN_GUIDANCE, "检查插入条件: isLogin=${!account().isLogin}, hasLoginGuidance=$hasGuidance, canShowToday=$canShow, listSize=${dataList.size}")
            
            // Inserts at index 2, the third slot, and needs at least two items. Example: [A, B, C]
            // becomes [A, B, Guide, C], and [A, B] becomes [A, B, Guide], because adding at index
            // == size is allowed.
            if (!account().isLogin && !hasGuidance && dataList.size >= 2 && canShow) {
                val updatedList = dataList.toMutableList().apply {
                    add(2, LoginGuidanceData())
                }
                mViewModel?.getDataSource()?.value = updatedList
                LOG.D(TAG_LOGIN_GUIDANCE, "满足条件，已插入登录引导页。")
                // Counted only after a real insert, so a check that fails does not use up the
                // day's showing.
                DailyCountUtil.increment(LOGIN_GUIDANCE_SHOW_KEY)
            }
        }
    }

    /**
     * 播放错误处理
     */
    private fun processPlayErrorIfNeed(errCode: Int) {
        // Error codes outside errorCodeSet are not retried.
        if (errCode !in errorCodeSet) return

        val video = currentVideo ?: return
        // 如果该视频已经重试过，不再重试
        if ("${video.collectionInfo?.playId}_${video.collectionInfo?.order}" in playErrorRetrySet) {
            return
        }

        // 刷新当前播放的视频
        mViewModel?.refreshFeedVideo(
            video.collectionInfo?.playId ?: "",
            video.collectionInfo?.order ?: 0
        )

        // 记录当前剧集和章节
        playErrorRetrySet.add("${video.collectionInfo?.playId}_${video.collectionInfo?.order}")
    }

    override fun onFirstFramePrepare(item: VideoModel?) {
        super.onFirstFramePrepare(item)
    }

    override fun onError(type: Int, msg: String, errCode: Int) {
        super.onError(type, msg, errCode)
        // The base class handles the error first; the retry then asks the view model for a fresh
        // copy, which the observer in initData applies.
        processPlayErrorIfNeed(errCode)
    }

    /**
     * 将当前播放的视频同步到场景中
     */
    private fun syncVideoIfNeed() {

        // Takes the item another screen left in PlayProgressSync. Without a current
        // ExternalVideoModel on the next line, the method returns before clearing it.
        pendingSyncVideo = PlayProgressSync.getCurrentVideoItem() as? ExternalVideoModel

        // 当前播放的视频
        val videoItem = getCurrentPlayVideoData() as? ExternalVideoModel ?: return

        val view = videoSceneview?.pageView()
        if (view != null) {
            //判断当前播放的playId是否和视频sync参数的playId一致
            if(videoItem.collectionInfo?.playId == pendingSyncVideo?.collectionInfo?.playId ){
                // Sets PlayProgressSync.feedSync only when the series matches, before the item is
                // updated.
                PlayProgressSync.feedSync = true

                if(videoItem.vid != pendingSyncVideo?.vid){
                    view.controller().stopPlayback()

                    // 更新表里的url
                    val currentIndex = view.viewPager().currentItem
                    view.replaceItem(currentIndex, pendingSyncVideo!!)
                }

                //更新播放进度
                val currentIndex = mViewModel?.indexItem(videoItem) ?: 0
                // Copies the synced state into the current item, then reloads the URL at that
                // item's index in the view model.
                videoItem.update(pendingSyncVideo as ExternalVideoModel)
                videoSceneview?.pageView()?.updateUrl(currentIndex)

                // 强制刷新UI
                videoSceneview?.pageView()?.putItemData("view_holder_bind", true)
            }else{
                //更新播放进度
                mViewModel?.updateByPlayId(videoItem)
            }

            // The stored watch progress, and the episode's length in ms.
            syncFloatProgress(videoItem, videoItem.watchProgress, videoItem.duration * 1000)

            val blockManager = view.blockManager
            // Clears the manual-pause mark so playback of the synced item is not held as paused by
            // the user.
            blockManager?.putData("is_manual_pause", false)
        }

        // Both copies are cleared so the next resume does not apply the same sync again.
        pendingSyncVideo = null

        PlayProgressSync.setCurrentVideoItem(null)
    }

    private var pendingSyncVideo: VideoModel? = null
    /**
     * Counts only gaps between consecutive ticks of 1 to 2000 ms. Example: 10000 then 11000 adds
     * 1000. A jump to 60000 (a 49000 ms gap) and any backward seek add nothing.
     */
    private fun addPlayDuration(progress: Long) {
        val currentVideo = getRealCurrentVideoItem()
        if (currentVideo !is VideoModel) {
            return
        }
        val duration = progress - prePlayProgress
        if (duration > 0 && duration <= 2000) {
            currentVideoTotalPlayTime += duration
        }
    }

    /**
     * Reapplies PlaySpeedRecordUtils.currentSpeed when the player differs, so a speed chosen
     * elsewhere survives page changes and new starts.
     */
    private fun fixPlayerSpeed() {
        player()?.let {
            if (it.speed != PlaySpeedRecordUtils.currentSpeed) {
                it.speed = PlaySpeedRecordUtils.currentSpeed
            }
        }
    }

    // preload缓存
    fun preload(){
        //如果初始化了下头sdk
        if(IMainProvider.insOrNull()?.isInitVoc()==true){
            preloadResult()
        }else{
            // If the SDK is not ready yet, it waits on a sticky bus event, so an init already
            // posted still triggers preloadResult. The view check is needed because
            // viewLifecycleOwner is only valid while the view exists.
            AppKt.scope().launch(Dispatchers.Main) {
                if(view!=null && isAdded){
                    LiveDataBus.get().withSticky("init_voc_sdk", Boolean::class.java)
                        .observe(viewLifecycleOwner) { ret ->
                            preloadResult()
                        }
                }
            }
        }
    }

    /**
     * 判断广告是否已展示
     */
    fun preloadResult(){
        // getSplashStatus returns true when loading can go ahead now. Otherwise the listener's
        // close() loads the same preloaded items later. Both paths finish loading and publish
        // ReloadViewModel.reloadItems.
        val ret = IMainProvider.insOrNull()?.getSplashStatus(object :
            IMainProvider.OnSplashStatusListener {
            override fun close() {
                AppKt.scope().launch(Dispatchers.Main) {
                    videoSceneview?.finishLoad(true, true,true)
                    mViewModel?.getDataSource()?.value = ReloadViewModel.getInstance().reloadItems
                }
            }
        })

        // 开屏状态返回 true 时直接加载
        if(ret == true){
            AppKt.scope().launch(Dispatchers.Main) {
                videoSceneview?.finishLoad(true, true,true)
                mViewModel?.getDataSource()?.value = ReloadViewModel.getInstance().reloadItems
            }
        }
    }

    override fun getPageType(): String {
        return "recommendfeed"
    }

    override fun getPageName(): String {
        return "推荐feed页"
    }

    override val isMainTab: Boolean
        get() = true

    override fun getFromScene(playId: String?): String {
        return "推荐页"
    }

    /**
     * 优先使用预加载的数据刷新
     */
    override fun refresh() {
        // 重置投放剧插入标记，允许重新拉取数据并插入投放剧
        hasTriedInsertHoist = false
        // Resets the per-cycle hoist state so a new list can receive the hoist video and send its
        // open-play events again.
        hoistPlayStarted = false
        toufangCurrent = ""
        toufangStatus = ""
        maxExposedPosition = 0
        videoSceneview?.showLoadingMore()
        // 加载完毕
        if (ReloadViewModel.getInstance().hasLoad) {
            // While loadResult is -1 it waits for requestEnd. On success (1) it shows the
            // preloaded items, otherwise it runs refresh() again, which then takes the other
            // branch.
            if(ReloadViewModel.getInstance().loadResult==-1){
                ReloadViewModel.getInstance().setRequestLisenter(object : ReloadViewModel.OnRequestListener {
                    override fun requestEnd() {
                        if (ReloadViewModel.getInstance().loadResult == 1) { // 接口调用成功
                            preload()
                        } else {
                            refresh()
                        }
                    }
                })
            }else{
                // Preloaded items are used only if present and not empty; otherwise it falls back
                // to a normal load.
                if (ReloadViewModel.getInstance().reloadItems != null && (ReloadViewModel.getInstance().reloadItems?.size ?: 0) > 0) {
                    preload()
                }else{
                    super.refresh()
                }
            }
        } else {
            super.refresh()
        }
    }

    /**
     * 刷新未曝光内容
     * 每次页面从其他页面返回时调用
     */
    private fun refreshUnexposedContent() {
        // An empty list has nothing to replace, so the method returns early.
        val dataSize = mViewModel?.getItemsCount() ?: 0
        if (dataSize == 0) {
            return
        }
        
        val currentMax = maxExposedPosition
        if (currentMax < 0) {
            return
        }
        
        LOG.I("RecommendRefresh", "刷新未曝光内容: maxExposedPosition=$currentMax, currentPosition=$mSelectPosition, dataSize=$dataSize")
        
        // The view model receives the highest index the user has seen and replaces content beyond
        // it.
        mViewModel?.requestAndReplaceUnexposed(currentMax)
    }

    override fun onProgress(item: VideoModel?, progress: Long) {
        super.onProgress(item, progress)
        // The duration is added before prePlayProgress is overwritten, because addPlayDuration
        // measures against the previous tick.
        addPlayDuration(progress)
        prePlayProgress = progress
    }

    override fun enableContinuePlay(): Boolean = true
    override fun enableManualLoadMore(): Boolean = true
    override fun getSceneType(): Int = Const.SCENE_TYPE_FEED

    override val isSupportMiddleAd: Boolean
        get() = true
    override fun getContentType(): Int = Const.ContentType_ShortPlay

    override fun onWelfareGuidanceClick() {
        // Switches the main screen to tab index 2 through IMainProvider.
        IMainProvider.insOrNull()?.changeTab(2, null)
    }

    override fun onLoginGuidanceClick() {
        IMine.insOrNull()?.jumpToLogin(0)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        
        // 获取父 Fragment 的 ViewPager2（首页的 viewPager）
        parentViewPager = parentFragment?.view?.findViewWithTag<ViewPager2>("tag_home_page_viewpager")
        // 注册页面滑动监听器
        parentViewPager?.registerOnPageChangeCallback(pageChangeCallback)
        
        // 观察数据源变化，在数据加载完成后尝试插入投放剧
        mViewModel?.getDataSource()?.observe(viewLifecycleOwner) { list ->
            if (getVideoSceneview()?.visibility == View.GONE) {
                // Undoes the hiding done on logout in onResume once any new list is published.
                HandlerUtil.runOnUiThread { getVideoSceneview()?.visibility = View.VISIBLE }
            }
            // 数据源变化时尝试插入投放剧（等待推荐列表加载完成）
            tryInsertHoistVideoIfNeeded()
        }
        // 投放剧入库后将其插到推荐第0个
        observeHoistData()
    }

    /**
     * unreg page listener
     */
    override fun onDestroyView() {
        // The callback is unregistered here because the parent pager outlives this view.
        super.onDestroyView()
        // 注销页面滑动监听器
        parentViewPager?.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears both guards so a new instance of this fragment's lifecycle never starts with a
        // handler marked busy.
        isHandlingStartPlayEvent = false
        isHandlingPausePlayEvent = false
    }

    /**
     * 监听投放剧入库
     */
    private fun observeHoistData() {
        // Unlike tryInsertHoistVideoIfNeeded, it does not check hasTriedInsertHoist. With an empty
        // list the data is skipped here but stays in the provider, so a later list change or
        // resume can insert it.
        LiveDataBus.get()
            .with("key_hoist_insert_to_recommend", HoistVideoData::class.java)
            .observe(viewLifecycleOwner) { hoistVideoData: HoistVideoData? ->
                if (hoistVideoData != null) {
                    LOG.I(TAG_HOIST, "收到投放剧数据，准备插入")
                    // 确保推荐列表已加载
                    if ((mViewModel?.getItemsCount() ?: 0) > 0) {
                        // 插入到第0个位置
                        if (mViewModel?.insertHoistVideoToFirst(hoistVideoData) == true) {
                            hasTriedInsertHoist = true
                            // 插入成功后跳转到投放剧
                            jumpToHoistVideo()
                            // 清除 provider 中的数据，避免重复插入
                            val provider = IHoistProvider.insOrNull()
                            // The provider copy is cleared only after a successful insert, so a
                            // failed attempt can be retried from the provider.
                            provider?.clearHoistVideoDataForRecommend()
                            LOG.I(TAG_HOIST, "投放剧插入成功，已跳转到第0个位置")
                        }
                    }
                }
            }
    }

    /**
     * 尝试插入投放剧
     */
    private fun tryInsertHoistVideoIfNeeded() {
        // 如果已经尝试过插入，不再重复插入
        if (hasTriedInsertHoist) {
            // A hoist video is placed at most once between calls to refresh().
            return
        }
        // 确保推荐列表已加载
        if ((mViewModel?.getItemsCount() ?: 0) == 0) {
            return
        }
        // 直接从 IHoistProvider 中获取数据
        val provider = IHoistProvider.insOrNull()
        // Reads the provider's current hoist data. A null value means nothing is waiting, and the
        // method ends without changes.
        val hoistVideoData = provider?.getHoistVideoDataForRecommend()
        if (hoistVideoData != null) {
            LOG.I(TAG_HOIST, "推荐列表已加载，插入投放剧")
            // 插入到第0个位置
            if (mViewModel?.insertHoistVideoToFirst(hoistVideoData) == true) {
                hasTriedInsertHoist = true
                jumpToHoistVideo()
                // 清除 provider 中的数据，避免重复插入
                val clearProvider = IHoistProvider.insOrNull()
                clearProvider?.clearHoistVideoDataForRecommend()
                LOG.I(TAG_HOIST, "投放剧插入成功，已跳转到第0个位置")
            }
        }
    }


    /**
     * 根据当前播放位置刷新播放或跳转到投放剧
     */
    private fun jumpToHoistVideo() {
        // The hoist item is already at index 0, so old items moved down one. At position 0 the
        // page now shows the hoist item while the player still has the old one, so it is stopped,
        // rebound and restarted. At position 1 the user is on the old first item, which scrolls
        // back to 0. Any later page is left playing.
        try {
            // 在主线程中执行UI操作
            HandlerUtil.runOnUiThread {
                // 获取当前播放位置
                val currentPlayPosition = getVideoSceneview()?.pageView()?.viewPager()?.currentItem ?: 0
                LOG.D(TAG_HOIST, "当前播放位置=$currentPlayPosition")
                
                if (currentPlayPosition == 0) {
                    // 当前在第0个位置，刷新播放投放剧
                    LOG.I(TAG_HOIST, "当前在第0个位置，刷新播放投放剧")
                    // Open-play fires at once. The restart waits 100 ms, and get-play and
                    // start-play follow 50 ms after the restart.
                    touFangEvent("task_toufang_openplay","success")
                    HandlerUtil.postDelay(100) {
                        // 刷新第0个位置的播放
                        val videoBox = videoSceneview
                        val videoPageView = videoBox?.pageView()
                        val controller = videoPageView?.controller()

                        // 获取 adapter
                        val adapter = videoPageView?.adapter
                        controller?.stopPlayback()

                        // 刷新第0个位置
                        adapter?.notifyItemChanged(0)

                        // 重新开始播放
                        controller?.startPlayback()
                        // 继续上报后续事件
                        HandlerUtil.postDelay(50) {
                            touFangEvent("task_toufang_getplay","success")
                            touFangEvent("task_toufang_startplay","success")
                        }
                    }
                } else if (currentPlayPosition == 1) {
                    // 当前在第1个位置，跳转到第0个位置
                    LOG.I(TAG_HOIST, "当前在第1个位置（原第0个），跳转到投放剧")
                    getVideoSceneview()?.pageView()?.viewPager()?.setCurrentItem(0, true)
                } else {
                    // 当前在其他位置，静默插入投放剧，不打断用户正在播放的视频
                    LOG.I(TAG_HOIST, "当前在第${currentPlayPosition}个位置，静默插入投放剧，不打断用户")
                    // 已经静默插入到第0个位置，不需要额外操作
                }
            }
        } catch (e: Exception) {
            // Only covers posting the runnable. Exceptions thrown later inside it are not caught
            // here.
            LOG.E(TAG_HOIST, "跳转到投放剧失败", e)
        }
    }


    override fun refreshResult(items: List<VideoModel>?) {
        super.refreshResult(items)
        // A new list starts with no exposed positions, so the next resume does not replace items
        // by the old index.
        maxExposedPosition = 0
    }

    private fun touFangEvent(eventName: String, reqResult: String, errMsg: String = "") {
        // The last event is recorded only when a provider exists. Without one nothing is sent and
        // toufangCurrent keeps its old value.
        IHoistProvider.insOrNull()?.let { hoistProvider ->
            toufangCurrent = eventName
            toufangStatus = reqResult
            hoistProvider.sendEvent(eventName, reqResult, errMsg)
        }
    }

    /**
     * 上报投放剧在推荐页的曝光埋点
     * 当推荐页滑到投放剧时调用
     */
    private fun trackHoistVideoExposure(videoModel: ExternalVideoModel) {
        try {
            val params = JSONObject()
            params.put("play_id", videoModel.collectionInfo?.playId ?: "")
            params.put("play_name", videoModel.collectionInfo?.playName ?: "")
            // The reported position is always 0, the index the hoist video is inserted at.
            params.put("position", 0)
            params.put("from_source", "toufang_insert_recommend")
            params.put("ab_type", "insert_to_recommend")
            TrackUtils.track(mViewTrack, "toufang_video_exposure_in_recommend", params)
        } catch (e: Exception) {
            LOG.E(TAG_HOIST, "trackHoistVideoExposure error", e)
        }
    }

    companion object {
        private const val TAG_LOGIN_GUIDANCE = "LoginGuidance"
        private const val LOGIN_GUIDANCE_SHOW_KEY = "login_guidance_show_daily"
        private const val TAG_HOIST = "HoistInsert"
    }

    /**
     * 滑动
     */
    private fun trackSlide(){
        // Uses the base class's videoItem, so the name and id come from the item bound when the
        // parent pager settles.
        TrackUtils.track(mViewTrack, "click_recommendfeed_content",
            JSONObject().apply {
                putIfAbsent("duanshipin_name", videoItem?.desc)
                putIfAbsent("duanshipin_id", videoItem?.vid)
                putIfAbsent("position","menu_content")
                putIfAbsent("bar_tab","首页")
                putIfAbsent("content","推荐")
            })
    }

    override fun onStop() {
        super.onStop()
    }


    /**
     * 登录成功回调处理
     */
    private fun removeLoginGuidanceLocally() {
        LOG.D(TAG_LOGIN_GUIDANCE, "登录成功，执行本地移除登录引导页操作。")
        // The list is written only when a card exists, because each write fires the data source
        // observers, which retry the hoist insert and toggle visibility.
        val dataList = mViewModel?.getDataSource()?.value ?: emptyList()
        // 找出并移除引导页
        val hasGuidance = dataList.any { it is LoginGuidanceData }
        if (hasGuidance) {
            val newList = dataList.filterNot { it is LoginGuidanceData }
            mViewModel?.getDataSource()?.value = newList
            LOG.D(TAG_LOGIN_GUIDANCE, "本地移除成功。")
        }
    }

}
