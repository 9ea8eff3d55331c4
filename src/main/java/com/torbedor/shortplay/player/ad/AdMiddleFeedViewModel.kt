/*
 * Inserts ad items between the videos of a ViewPager2 feed, removes them again, and relays page
 * events to an IAdPosManager obtained from AdProxy. init stores the activity, page view, adapter
 * and feed view model, then creates the manager with a callback. On each selected page,
 * tryToInsertMiddleAd asks the manager whether an ad should follow. The manager answers through
 * the callback, and insertMiddleAdView then places an AdMiddleFeedData after the current page and
 * records it in middleAdItems. When scrolling goes idle, removeMiddleAd drops stale ads and raises
 * isRemovingMiddleAd, so an insert that arrives meanwhile waits in insertAdRunnable until
 * checkRemove runs on the next page selection.
 */
package com.torbedor.shortplay.player.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.viewpager2.widget.ViewPager2

import com.drakeet.multitype.MultiTypeAdapter
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.ad.api.IAdPosManager
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.base.router.ProviderLoginCallback
import com.torbedor.base.router.mine
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.NoAdTaskBean
import com.torbedor.shortplay.AdAudioManager
import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel
import com.torbedor.shortplay.player.reward.InsertRewardVideoManager
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.login.LoginGuidanceData
import com.torbedor.utils.LOG

import org.json.JSONException
import org.json.JSONObject

class AdMiddleFeedViewModel: ViewModel(), BottomBannerAdBlock.IBottomTipDelegate {

    /**
     * Command string matched in the manager callback; a reply carrying it runs adFreeOn.
     */
    val BEGIN_FREED_ON_AD = "command_free_on_ad"

    private val insertRewardVideoManager = InsertRewardVideoManager()

    internal var middleAdManager: IAdPosManager? = null
    /**
     * Set once a LoginGuidanceData page is selected; removeMiddleAd then keeps ads up to two pages
     * ahead instead of one.
     */
    internal var hasInsertLoginGuide = false
    //中插信息流广告展示当前。
    val adShowState = MutableLiveData<Pair<Boolean, AdMiddleFeedData>>()
    //是否是广告作品
    val isAdItemShow = MutableLiveData<Boolean>()

    @SuppressLint("StaticFieldLeak")
    private lateinit var pageView: ShortVideoPageView

    private lateinit var adapter: MultiTypeAdapter

    private lateinit var viewModel: AbsFeedViewModel
    /**
     * Ad-free task config; while non-null, its counts and ids are copied into the insert request
     * and into the ad-free video request.
     */
    @Volatile
    private var mNoAdTaskBean: NoAdTaskBean? = null

    // 是否在合适的时机触发移除中插广告
    @Volatile
    private var isRemovingMiddleAd = false

    @Volatile
    private var insertAdRunnable: Runnable? = null

    private var mFeeModel : Int = 0

    /**
     * Uuids of the distinct non-ad videos seen on the main tab; its size serves as the watch
     * order, so revisiting a video does not advance it.
     */
    private val videoItems = arrayListOf<String>()
    /**
     * Last known order: an ad's order, the main-tab watch count, or the collection order. It is
     * sent as ad_start_in_position and returned, truncated, by getStartPosition.
     */
    private var chapterIndex = 0f
    private lateinit var activity: Activity

    private var isSupportMiddleAd = true
    private var isSupportMiddleRewardAd = true
    /**
     * Ads inserted by this class that are not yet removed; each removal path takes items out of
     * this list, removes them from the feed and sends onAdDismiss for them.
     */
    private val middleAdItems = arrayListOf<AdMiddleFeedData>()

    private var currentSeriesId: String? = ""
    private var currentEpisodeId: String? = ""

    private var contentType = 0
    private var mAdAudioManager: AdAudioManager? = null

    private var mIsMainTab = false
    private var playType = 0

    fun setHasNoAdConfig(config: NoAdTaskBean) {
        LOG.E("免广告","免广告 AdMiddleFeedViewModel 接受 adMiddleFeedViewModel g更新  $config")
        mNoAdTaskBean = config
    }

    var feeModel : Int
        get() = mFeeModel
        set(f) {
        mFeeModel = f
    }

    /**
     * True only when feeModel is exactly 1; the value is sent to the manager as "isFee".
     */
    private val isFee: Boolean
        get() = mFeeModel == 1
    /**
     * Does nothing when no ads are tracked. Otherwise it swipes forward first and then, in a
     * posted block, removes every tracked ad, following the same swipe-then-remove order as
     * closeMiddleEpisodeAd.
     */
    fun adFreeOn(){
        Log.e("中插信息流广告_", "[feed插件] 收到免广告命令开始进行免广告操作 ")
        if (middleAdItems.isNotEmpty()) {
            pageView.swipeToNextVideo()
            pageView.post {
                // The list is snapshotted and cleared before removal, so middleAdItems is already
                // empty while the feed changes.
                val itemsToRemove = middleAdItems.toMutableList()
                middleAdItems.clear()
                viewModel.removeItems(itemsToRemove)
                // 在循环外部获取 middleAdManager
                val manager = middleAdManager ?: return@post
                // 在循环里调用 manager
                itemsToRemove.forEach {
                    val bundle = Bundle().apply {
                        // Each ad is identified to the manager by its view's hashCode, the same
                        // key used for insert, show, hide and bottom-tip requests.
                        putInt("COMMAND_MIDDLE_AD_HASH_CODE", it.adView.hashCode())
                    }
                    manager.onAdDismiss(
                        activity,
                        bundle
                    )
                }
            }
        }
    }

    fun onResume() {
        middleAdManager?.onAdResume(activity,null)

        // Runs after the manager has been resumed, so the reward video manager sees the ad state
        // after resume.
        insertRewardVideoManager.processRewardVideoFinishIfNeed()

    }
    fun onPause() {
        middleAdManager?.onAdPause(activity, null)
    }

    fun onDestroy() {
        middleAdManager?.onDestroy()
    }

    /**
     * The same bulk removal as adFreeOn, but it does not swipe, so the page on screen stays where
     * it is.
     */
    fun removeInsertedAd() {
        Log.e("中插信息流广告_","[feed插件] 开始删除广告 ")
        if (middleAdItems.isNotEmpty()) {
            pageView.post {
                val itemsToRemove = middleAdItems.toMutableList()
                middleAdItems.clear()
                Log.e("中插信息流广告_","[feed插件] 开始删除广告数据 ")
                viewModel.removeItems(itemsToRemove)
                // 在循环外部获取 middleAdManager
                val manager = middleAdManager ?: return@post
                // 在循环里调用 manager
                itemsToRemove.forEach {
                    val bundle = Bundle().apply {
                        putInt("COMMAND_MIDDLE_AD_HASH_CODE", it.adView.hashCode())
                    }
                    manager.onAdDismiss(
                        activity,
                        bundle
                    )
                }
            }
        }
    }

    /**
     * Releases the deferred insert only when a removal was in progress, posting it so it runs
     * after the current page change settles. It returns true in that case; otherwise it discards
     * any stale task and returns false.
     */
    private fun checkRemove(): Boolean {
        if (isRemovingMiddleAd) {
            isRemovingMiddleAd = false
            insertAdRunnable?.let {
                pageView.post {
                    it.run()
                }
            }
            insertAdRunnable = null
            return true
        } else {
            insertAdRunnable = null
        }
        return false
    }

    /**
     * Acts only when the page on screen is an ad. It swipes to the next video and, after a 200 ms
     * delay, removes that ad from the feed and from middleAdItems, then dismisses it.
     */
    private fun closeMiddleEpisodeAd() {
        // 先滑到下一个视频，然后移除数据
        val position = pageView.viewPager().currentItem
        val currentItem = adapter.items.getOrNull(position)
        if (currentItem is AdMiddleFeedData) {
            pageView.swipeToNextVideo()
            // 等待切到下一个视频再移除数据
            pageView.postDelayed({
                viewModel.removeItemByPosition(currentItem)
                middleAdItems.remove(currentItem)
                val manager = middleAdManager ?: return@postDelayed
                val bundle = Bundle().apply {
                    putInt("COMMAND_MIDDLE_AD_HASH_CODE", currentItem.adView.hashCode())
                }
                manager.onAdDismiss(
                    activity,
                    bundle
                )

            }, 200)
        }
    }

    fun init(
        activity: Activity,
        videoSceneview: ShortVideoSceneView,
        viewModel: AbsFeedViewModel,
        isMainTab: Boolean,
        contentType: Int
    ) {
        this.activity = activity
        this.mIsMainTab = isMainTab
        this.contentType = contentType
        pageView = videoSceneview.pageView()
        // Assumes the pager's adapter is a MultiTypeAdapter; any other adapter makes this cast
        // throw.
        this.adapter = pageView.viewPager().adapter as MultiTypeAdapter
        this.viewModel = viewModel
        insertRewardVideoManager.setVideoSceneView(videoSceneview)
        // Created last because the callback reads pageView, adapter and viewModel, which must
        // already be set.
        initMiddleAdPosManager()
    }

    private fun initMiddleAdPosManager() {
        // When unsupported, middleAdManager stays null, so onPageSelected returns early and no ad
        // is ever requested. setIsSupportMiddleFeedAd therefore only has an effect when called
        // before init.
        if(!isSupportMiddleAd()) {
            LOG.E("中插信息流广告_", "[中插广告][feed插件] 当前页不支持中插信息流广告！")
            return
        }
        val bundle = Bundle().apply {
            putString(
                "adPos",
                Const.POS_PLAYER_FEED
            )
            putBoolean("isMain", mIsMainTab)
            putInt("content_type", contentType)
        }
        middleAdManager = AdProxy.getAdPosManager(
            activity,
            null,
            bundle,
            object : Callback {

                override fun onReply(reply: Bundle?, vararg args: Any?) {
                    if (reply == null) {
                        return
                    }

                    when (reply[Const.COMMAND]) {
                        Const.COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE -> {
                            // Reads the reply when the task runs, inserts the ad, and optionally
                            // scrolls to it; the task is either run at once or deferred below.
                            val task: Runnable = Runnable {
                                val isAutoSlide = reply.getBoolean("isSelect", false)

                                val order = reply.getInt("order", -1)

                                val currentPosition = pageView.viewPager().currentItem

                                //是否是激励视频
                                val isRewardVideo = reply.getBoolean("COMMAND_MIDDLE_AD_TYPE_REWARD",false)
                                //是否是插屏广告
                                val isInterstitial = reply.getBoolean("COMMAND_MIDDLE_AD_TYPE_INTERSTITIAL",false)
                                //是否是视频广告
                                val isVideoAd  = reply.getBoolean("isVideoAd",true)//是否视频广告 false-图片
                                //是否是强插广告
                                val isParkAd = reply.getBoolean("isParkAd",false)

                                // When the reply omits item_type, reward and interstitial ads map
                                // to ITEM_TYPE_REWARD_AD and all others to ITEM_TYPE_FEED_AD. The
                                // sub type falls back to "park" or "common", and a null stored
                                // string also becomes "common".
                                val itemType = reply.getInt("item_type",if (isRewardVideo || isInterstitial) Const.ITEM_TYPE_REWARD_AD else Const.ITEM_TYPE_FEED_AD )
                                val itemSubType = reply.getString("item_sub_type",if (isParkAd) "park" else "common") ?: "common"

                                val insertSuccess = insertMiddleAdView(order, currentPosition,isRewardVideo, isVideoAd, isParkAd, isInterstitial, itemType,itemSubType)

                                LOG.I("中插信息流广告_", "AdMiddleFeedViewModel # insertSuccess:$insertSuccess")

                                //插入成功则滑动到新插入广告的中插
                                if(isAutoSlide && insertSuccess) {
                                    pageView.post {
                                        // 滑动到当前position的下一个位置，行为表现为左滑
                                        pageView.swipeToSpecifiedVideo(currentPosition + 1, false)
                                    }
                                }
                            }
                            // While a removal is pending, the task waits for checkRemove;
                            // otherwise it inserts right away on the callback's thread.
                            if (isRemovingMiddleAd) {
                                insertAdRunnable = task
                            } else {
                                task.run()
                            }
                        }
                        "param_close_ad" -> {
                            // 广告跳过逻辑。关闭
                            closeMiddleEpisodeAd()
                        }
                        BEGIN_FREED_ON_AD -> {
                            LOG.E("中插信息流广告_","[中插广告][feed插件] 中插信息流manager 收到免广告指令")
                            adFreeOn()
                        }
                        "command_click_ad_free_button" -> {
                            //中插信息流广告_点击免广告按钮触发:
                            val isLogin = isLogin(account())
                            if (!isLogin) {
                                mine().jumpToLogin(
                                    Bundle().apply {
                                        putInt("loginSources", 0)
                                    },
                                    true,
                                    object : ProviderLoginCallback {
                                        @Throws(JSONException::class)
                                        override fun onLoginResult(login: JSONObject?) {
                                            LOG.E("免广告", "登陆页面返回 -> $login")
                                            val userName = login?.getString("user_id") ?: ""
                                            if (userName.isNotBlank()) {
                                                middleAdManager?.transact(
                                                    Bundle().apply {
                                                        putString(Const.COMMAND, "command_is_usr_in_free")
                                                        putString("param_usr_name", userName)
                                                    }, null
                                                )?.let {
                                                    val result = it.getString("param_is_usr_in_free") ?: ""
                                                    LOG.E("免广告", "广告插件返回是否免广 -> $result")
                                                    if (result == "true") {
                                                        LOG.E("免广告", "用户还在免广期间 ，去掉广告")
                                                        adFreeOn()
                                                    }
                                                }
                                            }
                                        }
                                    })
                            } else {
                                // Logged in: an ad-free video is requested only once the task
                                // config has arrived; before that, the click does nothing.
                                if (mNoAdTaskBean != null) {
                                    val adFreeBundle = Bundle().apply {
                                        putString(Const.COMMAND, "command_show_ad_free_video")
                                        putInt("no_ad_total_count", mNoAdTaskBean?.totalCount ?: 0)
                                        putInt("no_ad_custom_count", mNoAdTaskBean?.customCount ?: 0)
                                        putInt("no_ad_time", mNoAdTaskBean?.amount ?: 0)
                                        putString("actionId", mNoAdTaskBean?.actionId ?: "")
                                        putString("taskId", mNoAdTaskBean?.taskId ?: "")
                                        putString("subTaskId", mNoAdTaskBean?.subTaskId ?: "")
                                    }
                                    middleAdManager?.transact(adFreeBundle, object : Callback {
                                        override fun onReply(reply: Bundle?, vararg obj: Any?) {
                                            // 无需处理回调结果
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            })
    }



    /**
     * Removal waits for the idle state, so the feed is not edited while a swipe animation is still
     * running.
     */
    fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            LOG.I("中插信息流广告_","onPageScrollStateChanged:"+pageView.viewPager().currentItem)
            // 当用户手指松开set空闲时，视图对所有动画稳定时触发
            removeMiddleAd()
        }
    }

    /**
     * Reselecting the same page still releases or discards a deferred insert.
     */
    fun onPageSelectDuplicate() {
        checkRemove()
    }

    fun onPageSelected(position: Int, item: Any?) {

        // checkRemove runs before the early returns, so a deferred insert is handled even when
        // there is no manager or the item is not a VodItem.
        checkRemove()
        if (middleAdManager == null) {
            return
        }
        if (item !is VodItem) {
            return
        }
        val itemUUID = item.uuid
        LOG.E("中插信息流广告_", "AdMiddleFeedViewModel # onPageSelected position:" + position + ", uuid:" + itemUUID  )
        if (item is AdMiddleFeedData) {
            isAdItemShow.postValue(true)
            chapterIndex = item.order.toFloat()
            val itemType  = item.itemType
            LOG.E("中插信息流广告_","[feed插件]  当前广告类型 是否时激励视频 " + "${item.isRewardVideo} 是否是插屏 ${item.isInterstitial} itemType=$itemType itemSubType=${item.itemSubType} item uid $itemUUID")

            // A reward or interstitial ad is shown only on its first exposure. After that, the
            // next insert is requested and stale ads are removed at once instead of waiting for
            // idle. removeMiddleAd drops exposed ads of these kinds as soon as they are off the
            // current page.
            if (isSupportMiddleRewardVideoAd() && (item.isRewardVideo || item.isInterstitial)) {
                //仅第一次加载广告时展示
                if(!item.hasExpose) {
                    LOG.E("中插信息流广告_", "[feed插件] 本次为激励式频广告 开始播放 ！当前位置 " + position + " item uid " + itemUUID)

                    val bundle = Bundle().apply {
                        putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.adView.hashCode())
                        putInt("PLAY_TYPE", playType)
                        putString("playId", currentSeriesId)
                        putString("episode_id", currentEpisodeId)
                    }
                    showRewardMiddleAd(bundle)
                }

                item.hasExpose = true
                LOG.E("中插信息流广告_", "[feed插件] 当前时激励视频 设置广告曝光  item uid " + itemUUID)
                pageView.post {
                    // Ad pages send "-1" as the playId.
                    tryToInsertMiddleAd(itemUUID, position, chapterIndex, adapter.itemCount, itemType,"-1", item.isPark, mIsMainTab, item.itemSubType)
                }
                removeMiddleAd()
                return
            }

            LOG.E("中插信息流广告_", "[feed插件] 本次为信息广告 开始曝光 ！当前位置 " + position +" itemType=$itemType")
            // A feed ad is reported as shown on every selection, not only the first; the hasExpose
            // flag only affects later removal.
            val bundle = Bundle().apply {
                putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.adView.hashCode())
                putInt("PLAY_TYPE", playType)
                putString("playId", currentSeriesId)
                putString("episode_id", currentEpisodeId)
            }
            middleAdManager?.onAdShow(
                activity,
                bundle
            )
            item.hasExpose = true
            LOG.E("中插信息流广告_","[feed插件] 自渲染信息流 设置广告曝光  item uid " + itemUUID)
            pageView.post {
                tryToInsertMiddleAd(itemUUID, position, chapterIndex, adapter.itemCount, itemType,"-1", item.isPark, mIsMainTab, item.itemSubType)
            }
        } else if (item is VideoModel) {
            // Main tab: the third distinct video seen gives chapterIndex 3f. Other tabs use the
            // collection order, or 1f when there is none.
            if(mIsMainTab){
                if (!videoItems.contains(item.uuid)) {
                    LOG.I("中插信息流广告_","中插广告通用策略逻辑 增加一个观看非广告顺序item:${item.uuid}")
                    videoItems.add(item.uuid)
                }
                LOG.I("中插信息流广告_","中插广告通用策略逻辑 当前视频顺序: ${videoItems.size}")
                chapterIndex = videoItems.size.toFloat()
            } else {
                chapterIndex = item.collectionInfo?.order?.toFloat() ?: 1f
                LOG.I("中插信息流广告_","中插广告通用策略逻辑 当前为剧集，当前视频顺序: $chapterIndex")
            }
            val playId: String = item.vid
            playType = item.collectionInfo?.sourceType ?: 0
            // When sourceType is 101, the series id is the vid up to the first "_" (for example
            // "abc_12" gives "abc"), and the episode id is left unchanged.
            if(playType == 101){
                currentSeriesId = item.vid.split("_")[0]
            } else {
                if (item.isDouYinVideo) {
                    currentSeriesId = item.collectionInfo?.externalId
                    currentEpisodeId = item.externalId
                } else {
                    currentSeriesId = item.collectionInfo?.playId
                    currentEpisodeId = item.vid
                }
            }
            pageView.post {
                tryToInsertMiddleAd(itemUUID, position, chapterIndex, adapter.itemCount, Const.ITEM_TYPE_NO_AD,playId, false, mIsMainTab)
            }

            isAdItemShow.postValue(false)
        } else if (item is LoginGuidanceData){
            // Once a login guide has been selected, the removal window ahead of the current page
            // widens by one.
            hasInsertLoginGuide = true
            pageView.post {
                tryToInsertMiddleAd(itemUUID, position, chapterIndex, adapter.itemCount, Const.ITEM_TYPE_NO_AD,"0", false, mIsMainTab)
            }

            isAdItemShow.postValue(false)
        }
    }

    fun onStop() {
    }

    /**
     * Resumes or hides the single ad whose view hashCode matches, depending on isShowing.
     */
    fun setShowing(activity: Activity, isShowing: Boolean,item: AdMiddleFeedData) {
        if (isShowing) {
            val bundle = Bundle().apply {
                putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.adView.hashCode())
            }
            middleAdManager?.onAdResume(activity,bundle)
        } else {
            val bundle = Bundle().apply {
                putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.adView.hashCode())
            }
            middleAdManager?.onAdHide(activity,bundle)
        }
    }

    /**
     * 插入中插广告.
     */
    private fun insertMiddleAdView(preOrderId: Int, curPosition: Int,insertRewardAd : Boolean = false, isVideoAd: Boolean = true, isParkAd: Boolean, isInterstitial : Boolean = false,adItemType: Int = Const.ITEM_TYPE_FEED_AD, adItemSubType: String = "common" ): Boolean {
        // Refuses a negative position and any insert where the current or the next item is already
        // an ad, so this path never places two ads side by side.
        if (curPosition < 0) {
            return false
        }

        val currentItem = adapter.items.getOrNull(curPosition)
        if (currentItem is AdMiddleFeedData) {
            return false
        }
        val nextItem = adapter.items.getOrNull(curPosition + 1)
        if (nextItem is AdMiddleFeedData) {
            return false
        }

        // The manager supplies the view; if it returns null, nothing is inserted and the result is
        // false.
        val item: View? = middleAdManager?.getAdView(activity,Bundle().apply {
            putBoolean("COMMAND_MIDDLE_AD_TYPE_REWARD", insertRewardAd)
            putBoolean("COMMAND_MIDDLE_AD_TYPE_INTERSTITIAL", isInterstitial)
        })
        item?.let {
            val bean = AdMiddleFeedData(adView = it, isPark = isParkAd).apply {
                this.isRewardVideo = insertRewardAd
                this.isInterstitial = isInterstitial
                this.isPark = isParkAd
                this.hasExpose = false
                this.itemType = adItemType
                this.itemSubType = adItemSubType
            }
            LOG.I("中插${mAdAudioManager?.TAG}","当前插入广告是图片类型吗= ${!isVideoAd} 当前 是强插广告吗？ $isParkAd")
            val result = viewModel.insertItemToNextPosition(bean, curPosition)
            // The ad is tracked and announced only when the feed view model accepted the insert,
            // so a rejected insert leaves no trace.
            if (result) {
                middleAdItems.add(bean)

                middleAdManager?.transact(Bundle().apply {
                    putString(Const.COMMAND, Const.COMMAND_MIDDLE_AD_INSERT_SUCCEED)
                    putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.hashCode())
                }, null)
                return true
            }
        }
        return false
    }

    private fun isSupportMiddleAd() : Boolean {
        return isSupportMiddleAd
    }

    fun setIsSupportMiddleFeedAd(isSupport : Boolean) {
        this.isSupportMiddleAd = isSupport
    }

    fun setIsSupportMiddleRewardAd(isSupport : Boolean) {
        this.isSupportMiddleRewardAd = isSupport
    }

    private fun isSupportMiddleRewardVideoAd() : Boolean {
        return isSupportMiddleRewardAd
    }

    private fun removeMiddleAd() {
        // The removal runs posted, against a snapshot of the adapter items taken after the page
        // has settled.
        pageView.post {
            // 处理广告时切到下个广告时，需要手动移除已经展示过的广告
            val currentPosition = pageView.viewPager().currentItem
            val items = adapter.items.toList()
            // 需要修复的下标偏移数量，删除条目后，下标偏移，需要处理一下
            var itemsIndexOffset = 0
            // An item is removed when it is an exposed reward or interstitial ad not at the
            // current page, an exposed feed ad five or more pages back, or any ad beyond the
            // lookahead. For example, at current page 10, a feed ad at 5 goes and one at 6 stays;
            // an ad at 12 goes unless a login guide widened the limit to 12.
            val needRemoveList = middleAdItems.removeAndReturn { item ->
                val indexOf = items.indexOf(item)
                ((item.hasExpose && (if (item.isRewardVideo || item.isInterstitial) indexOf != currentPosition else indexOf <= currentPosition - 5)) ||
                        indexOf > (if(hasInsertLoginGuide) currentPosition + 2 else currentPosition + 1)).also {
                    if (it) {
                        LOG.E(
                            "中插信息流New",
                            "removeMiddleAd uuid:${item.uuid}, indexOf:${indexOf}, position:${currentPosition}, item:${item}"
                        )
                        if (indexOf != -1 && indexOf < currentPosition) {
                            itemsIndexOffset++
                        }
                    }
                }
            }
            if (needRemoveList.isNotEmpty()) {
                viewModel.removeItems(needRemoveList)
                needRemoveList.forEach {
                    val manager = middleAdManager ?: return@forEach
                    val bundle = Bundle().apply {
                        putInt("COMMAND_MIDDLE_AD_HASH_CODE", it.adView.hashCode())
                    }
                    manager.onAdDismiss(
                        activity,
                        bundle
                    )
                }
                // The flag is raised before setCurrentItem, so the onPageSelected that results
                // sees it in checkRemove. If the page does not change, the flag stays set until
                // the next selection.
                isRemovingMiddleAd = true
                // 滑动到当前position
                val newPosition = currentPosition - itemsIndexOffset
                // The bounds check skips repositioning when the offset would point outside the
                // shrunken feed.
                if (newPosition >= 0 && newPosition < adapter.itemCount) {
                    if (pageView.viewPager().currentItem != newPosition) {
                        LOG.I(
                            "中插信息流New",
                            "setCurrentItem newPosition:${newPosition} , currentItem:${pageView.viewPager().currentItem}"
                        )
                        pageView.viewPager().setCurrentItem(newPosition, false)
                    }
                }
            }
        }
    }


    /**
     * 尝试插入中插广告
     */
    private fun tryToInsertMiddleAd(
        chapterId: String,
        position: Int,
        chapterIndex: Float,
        itemCount: Int,
        itemType: Int,
        playId: String,
        isParkAd: Boolean,
        isMainTab: Boolean,
        itemSubType: String? = null
    ) : Boolean {
        LOG.E(
            "中插信息流广告_",
            "[feed插件] 尝试插入中插广告广告 position $position  ，剧集id $chapterId 剧集总数 $itemCount 当前视频类型itemType: $itemType itemSubType: $itemSubType"
        )
        // The request goes through transact synchronously. With no manager or no reply, the type
        // falls to 0 and nothing loads.
        val bundle = middleAdManager?.transact(createTryToInsertBundle(chapterId,
            chapterIndex,
            position,
            itemCount,
            itemType,
            playId,
            isParkAd,
            isMainTab,
            itemSubType), null)

        val itemType = bundle?.getInt("item_type",0) ?: 0

        // isMain is added to the reply bundle itself, which is then handed to loadAd.
        bundle?.apply {
            putBoolean("isMain", isMainTab)// 是否主feed流
        }

        // The feed, reward and group types all load with the reply bundle; any other type loads
        // nothing and returns false.
        when(itemType) {
            Const.ITEM_TYPE_FEED_AD ->  {
                Log.e("中插信息流广告_", "[feed插件] 开始加信息流视频广告 插入信息：" + bundle )
                middleAdManager?.loadAd(activity,bundle)
                return true
            }
            Const.ITEM_TYPE_REWARD_AD ->  {
                Log.e("中插信息流广告_", "[feed插件] 开始缓存广告激励视频广告 ")
                middleAdManager?.loadAd(activity,bundle)
                Log.e("jdoe","middleRewardAdManager?.loadA2222222")
                return true
            }
            Const.ITEM_TYPE_GROUP_AD ->  {
                Log.e("中插信息流广告_", "[feed插件] 开始加载组图广告 插入信息：" + bundle )
                middleAdManager?.loadAd(activity,bundle)
                return true
            }
        }
        return false
    }


    /**
     * 创建尝试插入中插广告的参数。
     */
    private fun createTryToInsertBundle(
        chapterId: String,
        chapterIndex: Float,
        position: Int,
        itemCount: Int,
        itemType: Int,
        playId: String,
        isParkAd: Boolean,
        isMainTab: Boolean,
        itemSubType: String? = null
    ) : Bundle {
        // Carries the position, the item type and the user state the manager needs to decide
        // whether an ad should follow this item.
        return Bundle().apply {
            putString(Const.COMMAND, Const.COMMAND_NEED_INSERT_MIDDLE_AD_NEXT)
            putString("item_id",chapterId)
            putFloat("ad_start_in_position", chapterIndex)
            putInt("item_position", position)
            putInt("item_count", itemCount)
            putInt("item_type",itemType)//0-剧集； 1-视频广告；2-激励视频；3-组图广告
            putString("item_sub_type",itemSubType ?: if (isParkAd) "park" else "common")
            putString("playId",playId)
            // isVip is false when no privilege info is available.
            val isVip = getPrivilegeInfo(account())?.isVip() ?: false
            putBoolean("isVip", isVip)
            putBoolean("isFee", isFee)
            putBoolean("isMain", isMainTab)// 是否主feed流
            // The no-ad fields are sent only after setHasNoAdConfig has supplied a config.
            if(mNoAdTaskBean != null){
                putInt("no_ad_total_count", mNoAdTaskBean?.totalCount ?: 0)
                putInt("no_ad_custom_count", mNoAdTaskBean?.customCount ?: 0)
                putInt("no_ad_time", mNoAdTaskBean?.amount ?: 0)
                putString("actionId", mNoAdTaskBean?.actionId ?: "")
                putString("taskId", mNoAdTaskBean?.taskId ?: "")
                putString("subTaskId", mNoAdTaskBean?.subTaskId ?: "")
            }
        }
    }



    /**
     *
     * 展示缓存好的时机激励视频广告。
     */
    private fun showRewardMiddleAd(bundle: Bundle) {
        insertRewardVideoManager.insertRewardVideo(bundle)
    }

    override fun getBottomTipView(item: Any?): View? {
        // Returns null for non-ad items and for reward or interstitial ads while they are
        // supported. Otherwise it asks the manager for a tip view and returns null when the reply
        // is not a View.
        return if (item is AdMiddleFeedData) {
            if (isSupportMiddleRewardVideoAd() && (item.isRewardVideo || item.isInterstitial)) {
                return null
            }
            middleAdManager?.transactObject(0, Bundle().apply {
                putString(Const.COMMAND, "COMMAND_MIDDLE_AD_GET_BOTTOM_TIP")
                putInt("COMMAND_MIDDLE_AD_HASH_CODE", item.adView.hashCode())
            }, null) as? View
        } else {
            null
        }
    }

    fun getStartPosition(): Int = chapterIndex.toInt()

    // 用于预加载的函数
    fun preLoadAdOnlyOnceToday() {
        // A preload request that carries only is_preload and isMain, with no insert command; it
        // does nothing before a manager exists.
        val bundle = Bundle().apply {
            putBoolean("is_preload", true)
            putBoolean("isMain", mIsMainTab)
        }
        middleAdManager?.loadAd(activity,bundle)
    }


}

/**
 * Removes the matching items in one pass through the iterator and returns them in their original
 * order, calling the predicate once per element. Calls on a MutableList<AdMiddleFeedData> resolve
 * to this overload rather than the generic one below.
 */
internal fun MutableList<AdMiddleFeedData>.removeAndReturn(predicate: (AdMiddleFeedData) -> Boolean): List<AdMiddleFeedData> {
    val removedElements = mutableListOf<AdMiddleFeedData>()
    val iterator = iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (predicate(element)) {
            iterator.remove()
            removedElements.add(element)
        }
    }
    return removedElements
}

/**
 * Generic form of the same one-pass removal for any mutable collection; the removed items come
 * back in iteration order.
 */
fun <T> MutableCollection<T>.removeAndReturn(predicate: (T) -> Boolean): List<T> {
    val removedElements = mutableListOf<T>()
    val iterator = iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (predicate(element)) {
            removedElements.add(element)
            iterator.remove()
        }
    }
    return removedElements
}
