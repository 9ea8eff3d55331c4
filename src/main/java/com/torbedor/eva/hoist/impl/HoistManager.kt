/*
 * Fetches the delivery record for a short drama from the server at startup and decides how to show
 * it: a jump to the theater tab, a one-time jump for "zhetian_auto", insertion into the recommend
 * list, or opening the player directly. getHoistData queues a pool task that launches an IO
 * coroutine. requestHoistData caches the result in currentHoistBean and baseInfo, and
 * handleHoistDataWithAb branches on devourInfo.source and an AB flag. Failed requests are retried
 * through responseFinish on the main looper, and most branches end in toufangstart, which reports
 * the event and sets NewUserTaskManager flags. Duplicate detection compares the play id and click
 * time with values persisted in SPHelperTemp.
 */
package com.torbedor.eva.hoist.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.torbedor.app.analytics.SensorEventTracker
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.ICollectProvider
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.hoist.api.ERR_MSG_DUPLICATE_REQUEST
import com.torbedor.eva.hoist.api.ERR_MSG_INVALID_DATA
import com.torbedor.eva.hoist.api.ERR_MSG_NO_ACTIVE_PAGE
import com.torbedor.eva.hoist.api.HoistVideoData
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.hoist.api.REQUEST_RESULT_FAIL
import com.torbedor.eva.hoist.api.REQUEST_RESULT_SUCCESS
import com.torbedor.eva.hoist.api.TASK_TOUFANG_TOUFANGSTART
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.router.api.Router
import com.torbedor.threadpool.ThreadPoolTaskHandler
import com.torbedor.threadpool.task.ReaderShortTask
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.livedatabus.LiveDataBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object HoistManager : IHoistProvider {

    private const val PATH_TOU_FANG = "/video/client/power_up/investment_info"
    private const val KEY_HOIST_INSERT_TO_RECOMMEND = "key_hoist_insert_to_recommend"
    /**
     * Retry delays in seconds, indexed by currentIndex, so a failing request is retried at most
     * three times before release resets the chain.
     */
    private val timeList = intArrayOf(1, 30, 60)

    /**
     * Queue filled by compensation and replayed by getVisitorId; it is never reassigned, so the
     * null check in getVisitorId never fails.
     */
    internal val toufangEventList: MutableList<JSONObject>? = ArrayList()

    /**
     * handler, runnable and currentIndex exist only while a retry chain is active: responseFinish
     * creates them lazily and release clears them.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private var currentIndex = 0
    internal var applicationTime = 0L
    internal var baseInfo: String? = null
    internal var firstRequest = false
    var toufangStart = false
    internal var currentHoistBean: HoistBean? = null  // 最近一次请求到的投放数据
    private var currentHoistBeanForRecommend: HoistBean? = null  // 存储用于插入推荐页的数据
    private var hasHoistInsertedInRecommend = false  // 标记本次启动是否已插入投放剧到推荐页
    private const val TAG = "HoistManager"


    /**
     * 转换HoistBean为HoistVideoData（按720→1080→540顺序选择可用链接）
     */
    private fun convertHoistBeanToVideoData(hoistBean: HoistBean?): HoistVideoData? {
        if (hoistBean == null) return null

        // Returns null when there is no shortPlay or when the episode list is null or empty; only
        // the first episode feeds the result.
        val shortPlay = hoistBean.shortPlay ?: return null
        val firstEpisode = shortPlay.episode_list?.firstOrNull() ?: return null

        // 按顺序选择可用的清晰度：720 > 1080 > 540
        val playUrl = when {
            !firstEpisode.clarity_720?.play_url.isNullOrEmpty() -> firstEpisode.clarity_720?.play_url
            !firstEpisode.clarity_1080?.play_url.isNullOrEmpty() -> firstEpisode.clarity_1080?.play_url
            !firstEpisode.clarity_540?.play_url.isNullOrEmpty() -> firstEpisode.clarity_540?.play_url
            else -> firstEpisode.play_url
        } ?: ""

        return HoistVideoData(
            playId = shortPlay.id ?: "",
            playName = shortPlay.name ?: "",
            playCover = shortPlay.cover ?: "",
            firstEpisodeId = firstEpisode.id ?: "",
            firstEpisodeOrder = firstEpisode.order ?: 1,
            firstEpisodeDuration = firstEpisode.duration ?: 0,
            firstEpisodeUrl = playUrl,
            sourceType = firstEpisode.source_type ?: 0,
            clickTime = hoistBean.devourInfo?.clickTime ?: "",
            totalEpisodeCount = shortPlay.episode_list?.size ?: 0
        )
    }
    override fun compensation(json: JSONObject) {
        // Appends without de-duplication; nothing is sent until getVisitorId replays the list.
        toufangEventList?.add(json)
    }

    override fun setApplicationTime(applicationTime: Long) {
        this.applicationTime = applicationTime
    }

    override fun getHoistData(context: Context, firstRequest: Boolean) {
        // 家长模式需要禁用
        if (IMainProvider.insOrNull()?.isInTeenagerMode() == true) {
            return
        }
        ThreadPoolTaskHandler.addTask(ReaderShortTask {
            // URL params are refreshed, and firstRequest is set, on the pool thread before the
            // coroutine is launched, so the request sees both.
            http().notifyUrlParams()
            this.firstRequest = firstRequest
            getDeliveryDataWithAb(context)
        })
    }

    /**
     * 获取投放数据（支持AB实验）
     */
    private fun getDeliveryDataWithAb(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        // requestHoistData yields null on any exception or on a null body. The null path schedules
        // a retry and reports failure; with a null bean no event is sent, but the
        // NewUserTaskManager flags are still updated.
        val hoistBean = requestHoistData(context)
        if (hoistBean != null) {
            handleHoistDataWithAb(context, hoistBean)
        } else {
            responseFinish(false, context)
            toufangstart(hoistBean, ERR_MSG_INVALID_DATA, REQUEST_RESULT_FAIL)
        }
    }

    /**
     * Retry entry used by the runnable in responseFinish. It runs the same flow, so a retry that
     * fails again calls responseFinish(false) and moves to the next delay.
     */
    private fun getDeliveryData(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        val hoistBean = requestHoistData(context)

        if (hoistBean != null) {
            handleHoistDataWithAb(context, hoistBean)
        } else {
            responseFinish(false, context)
            toufangstart(hoistBean, ERR_MSG_INVALID_DATA, REQUEST_RESULT_FAIL)
        }
    }

    /**
     * 处理投放数据（支持AB实验）
     */
    private suspend fun handleHoistDataWithAb(context: Context, hoistBean: HoistBean) {
        // A missing source becomes "", which matches neither special branch and skips
        // onConfigRequestSuccess's work.
        val source = hoistBean.devourInfo?.source ?: ""

        if (source != "theater") {
            onConfigRequestSuccess(source)
        }

        // The theater branch returns before responseFinish and toufangstart, so pending retries
        // are not released here and no start event is reported.
        if (source == "theater") {
            openTheater(context, source, hoistBean, "")
            return
        }

        // The KEY_TOUFANG_TO_UNDERTAK flag limits the tab jump to the first hit; later hits only
        // set the NewUserTaskManager flags. This branch also skips responseFinish and
        // toufangstart.
        if (source == "zhetian_auto") {
            val toufang = SPHelperTemp.getInstance().getBoolean("KEY_TOUFANG_TO_UNDERTAK", false)
            if (!toufang) {
                LOG.e("zhetian: 投放命中跳转承接页，source:$source")
                SPHelperTemp.getInstance().setBoolean("KEY_TOUFANG_TO_UNDERTAK", true);
                IMainProvider.insOrNull()?.goMainTheaterTab(from = "zhetian", fromSource = "zhetian_auto");
            }
            NewUserTaskManager.setShowDelay(true);
            NewUserTaskManager.setHasResolveTF(true)
            return
        }

        // 有视频内容，需要存储的操作
        if (TextUtils.isEmpty(hoistBean.collection?.videoInfo?.video_code) && hoistBean.shortPlay?.episode_list.isNullOrEmpty()) {
            responseFinish(false, context)
            toufangstart(hoistBean, "没有投放短剧", REQUEST_RESULT_FAIL)
            reportCustomError("首次进入app，投放接口返回200，但没有返回短剧信息", "")
            return
        }
        // Success cancels any pending retry and resets currentIndex, so the failures below are
        // reported without a retry.
        responseFinish(true, context)

        // 检查是否重复调用起数据
        if (isDuplicateRequest(hoistBean)) {
            toufangstart(hoistBean, ERR_MSG_DUPLICATE_REQUEST, REQUEST_RESULT_FAIL)
            reportCustomError("首次进入app，投放接口返回200，但客户端识别为已调起数据", "")
            return
        }
        // 不存在top页面
        if (ActivityStack.getInstance().topActivity == null) {
            toufangstart(hoistBean, ERR_MSG_NO_ACTIVE_PAGE, REQUEST_RESULT_FAIL)
            return
        }
        try {
            // 使用AB实验：根据实验组决定是否插入推荐列表第一个位置
            saveHoistPlayId(hoistBean)
            // If the AB provider is missing or of another type, the control group "bt0" is used.
            val abProvider = Router.getInstance().getProvider(IABConfigProvider.PATH) as? IABConfigProvider
            val shouldInsertToRecommend = abProvider?.isHoistInsertToRecommend() ?: false
            val abValue = if (shouldInsertToRecommend) "bt1" else "bt0"
            LOG.I(TAG, "AB配置: abValue=$abValue, shouldInsert=$shouldInsertToRecommend")

            if (shouldInsertToRecommend) {
                LOG.I(TAG, "投放AB实验组：插入推荐列表第一个位置")
                handleInsertToRecommend(hoistBean, abValue)
            } else {
                LOG.I(TAG, "投放AB对照组：直接打开播放页")
                openShortPlayPage(context, hoistBean)
                sendHoistAbEvent(hoistBean, "open_directly", abValue)
            }

            // In the insert branch the post to the recommend page is queued on the UI thread and
            // may run after this success report.
            toufangstart(hoistBean, "", REQUEST_RESULT_SUCCESS)

        } catch (e: Exception) {
            LOG.E(TAG, "handleHoistDataWithAb error", e)
            toufangstart(hoistBean, ERR_MSG_INVALID_DATA, REQUEST_RESULT_FAIL)
        }
    }

    /**
     * 实验组逻辑：插入推荐列表第一个位置
     */
    private fun handleInsertToRecommend(hoistBean: HoistBean, abValue: String) {
        // 检查是否已展示过（防重）
        if (isDuplicateRequest(hoistBean)) {
            LOG.I(TAG, "投放剧已展示过，跳过插入: playId=${hoistBean.shortPlay?.id}, clickTime=${hoistBean.devourInfo?.clickTime}")
            return
        }

        // 使用 LiveDataBus 通知推荐页刷新，并传递数据（确保在主线程执行）
        val hoistVideoData = convertHoistBeanToVideoData(hoistBean)
        // Conversion fails when there is no shortPlay or first episode, for instance for a
        // collection-only delivery.
        if (hoistVideoData == null) {
            LOG.E(TAG, "投放剧数据转换失败，无法插入推荐列表")
            // the caller reports the delivery as failed
            throw IllegalStateException("投放剧数据转换失败")
        }
        // 存储数据供推荐页获取
        currentHoistBeanForRecommend = hoistBean  // 存储到独立变量
        // Nothing in this object resets the flag; clearHoistVideoDataForRecommend clears only the
        // bean.
        hasHoistInsertedInRecommend = true  // 设置标记
        HandlerUtil.runOnUiThread {
            LiveDataBus.get().with(KEY_HOIST_INSERT_TO_RECOMMEND, HoistVideoData::class.java)
                .postValue(hoistVideoData)
            LOG.I(TAG, "已发送投放剧数据到推荐页，playId=${hoistVideoData.playId}")
            // The click time is persisted inside the UI block, so isDuplicateRequest only sees it
            // after this block has run.
            SPHelperTemp.getInstance().setString("EXTRA_TOUFANGCLICKTIME", hoistBean.devourInfo?.clickTime ?: "")
            // 发送埋点
            sendHoistAbEvent(hoistBean, "insert_to_recommend", abValue)
        }
    }

    /**
     * 检查是否重复调用起数据
     */
    private fun isDuplicateRequest(hoistBean: HoistBean?): Boolean {
        // Example: saved id "A" and saved click time "t1". A bean with id "A" and click time "t1"
        // is a duplicate, but id "A" with "t2" is not. With nothing saved, a bean lacking both id
        // and click time also counts as a duplicate, because both sides are "".
        val savedId = SPHelperTemp.getInstance().getString("EXTRA_PLAY_VIDEO_ID", "")
        val savedClickTime = SPHelperTemp.getInstance().getString("EXTRA_TOUFANGCLICKTIME", "")

        // Same id fallback as saveHoistPlayId, so collection deliveries are compared by video
        // code.
        val currentPlayId = hoistBean?.shortPlay?.id
            ?: hoistBean?.collection?.videoInfo?.video_code
            ?: ""
        val currentClickTime = hoistBean?.devourInfo?.clickTime ?: ""

        return currentPlayId == savedId && currentClickTime == savedClickTime
    }

    internal fun onConfigRequestSuccess(source: String) {
        // A non-empty source is persisted and the collect and player providers are notified on the
        // UI thread. Any exception they throw is caught and dropped.
        if (!TextUtils.isEmpty(source)) {
            SPHelperTemp.getInstance().setString("KEY_TOUFANG_SOURCE", source)
            HandlerUtil.runOnUiThread {
                try {
                    ICollectProvider.insOrNull()?.onConfigRequestSuccess()
                    IPlayerProvider.insOrNull()?.onConfigRequestSuccess()
                } catch (e: Exception) {}
            }
        }
    }

    internal suspend fun openShortPlayPage(context: Context, value: HoistBean) {
        LOG.I(TAG, "openShortPlayPage  ")
        // The page open and the write of the last opened id both run on the main thread; the
        // function resumes on the caller's dispatcher afterwards.
        withContext(Dispatchers.Main) {
            ShortPlayUtils.openShortDramaPage(ShortPlayUtils.hoistToEntranceVideoData(value))
            SPHelperTemp.getInstance().setString(SP_SHOP_LAST_OPEN_VIDEO_ID, value.shortPlay?.id ?: "")
            // 注意：打开播放页后不清除数据，保留用于重复调用起检测
        }
        // Logs the milliseconds elapsed since the value given to setApplicationTime.
        LOG.e("准备打开视频页="+(System.currentTimeMillis()-applicationTime))
    }

    internal suspend fun openTheater(context: Context, source: String, value: HoistBean, cpsUrl: String) {
        LOG.I(TAG, "openTheater  ")
        withContext(Dispatchers.Main) {
            //打开剧场的时候会刷新CPS数据上报任务
            IHookTaskProvider.insOrNull()?.let {
                // A delivery without a cps field reports an empty one.
                it.setCurClickCps(value.cps ?: "", source, cpsUrl)
                it.setHasShowNextPage(true)
            }
            // The tab jump happens even when IHookTaskProvider is absent.
            IMainProvider.insOrNull()?.goMainTheaterTab("", "zhetian")
        }
    }

    private suspend fun requestHoistData(context: Context): HoistBean? {
        try {
            val url = "${http().getHostPath()}$PATH_TOU_FANG"
            LOG.D(TAG, "开始请求投放接口: $url")
            val result = GenericResult<HoistBean>(httpGeneric<String>(url) {}, HoistBean::class.java)
            // baseInfo keeps the raw response even when getOrThrow throws on the next line.
            baseInfo = result.origin
            // 存储投放数据，供后续使用
            val hoistBean = result.getOrThrow()
            // Each request, retries included, overwrites the cached bean, which may become null;
            // sendEvent(eventName, …) then uses whichever bean was cached last.
            currentHoistBean = hoistBean
            val playId = hoistBean?.shortPlay?.id
            LOG.I(TAG, "投放接口返回成功: playId=${playId}")
            return hoistBean
        } catch (e: Exception) {
            LOG.E(TAG, "requestHoistData error", e)
        }
        return null
    }

    internal fun responseFinish(isSuccess: Boolean, context: Context) {
        if (isSuccess) {
            release()
            return
        }
        // The runnable is created once and keeps the context of the first failing call for all
        // retries.
        if (handler == null) handler = Handler(
            Looper.getMainLooper()
        )
        if (runnable == null) runnable = Runnable(fun() {
            getDeliveryData(context)
        })
        // Example: the first failure posts a retry after 1 s (index 0→1), the second after 30 s,
        // the third after 60 s; the fourth calls release, so a later failure starts again at 1 s.
        if (currentIndex < timeList.size) {
            // Seconds are converted to milliseconds for postDelayed.
            handler?.postDelayed(runnable!!, (timeList[currentIndex] * 1000).toLong())
            currentIndex++
        } else {
            release()
        }
    }

    private fun release() {
        // Pending callbacks are removed before the references are dropped; otherwise a queued
        // retry could still fire.
        if (runnable != null) handler?.removeCallbacks(runnable!!)
        runnable = null
        handler = null
        currentIndex = 0
    }

    private fun saveHoistPlayId(hoistBean: HoistBean?) {
        val key = "EXTRA_PLAY_VIDEO_ID"
        val id = SPHelperTemp.getInstance().getString(key, "")
        // Only the first stored id sticks; later deliveries never overwrite it here.
        if (TextUtils.isEmpty(id)) {
            SPHelperTemp.getInstance().setString(
                key, hoistBean?.shortPlay?.id ?: hoistBean?.collection?.videoInfo?.video_code ?: ""
            )
        }
    }

    fun toufangstart(hoistBean: HoistBean?, errMsg: String, reqResult: String, forceShow: Boolean? = false) {
        // The event is sent only for a non-null bean; the flag updates below run either way.
        hoistBean?.let {
            sendEvent(hoistBean, TASK_TOUFANG_TOUFANGSTART, errMsg, reqResult)
        }
        // Both outcomes mark the delivery resolved. Failure also sets the request status to -1
        // and, if the soft-update pop is not done yet, triggers the launch update check.
        if (reqResult == REQUEST_RESULT_SUCCESS) {
            LOG.D("SoftUpdate", "toufangstart REQUEST_RESULT_SUCCESS")
            NewUserTaskManager.setHasResolveTF(true)
            NewUserTaskManager.setShowDelay(true);
        } else {
            LOG.D("SoftUpdate", "toufangstart REQUEST_RESULT_FAIL")
            NewUserTaskManager.setHasResolveTF(true)
            NewUserTaskManager.setToufangRequestStatus(-1)
            if (!PopManager.isSoftUpdatePopDone()) {
                IMainProvider.insOrNull()?.checkUpdateOnLaunch()
            }
        }
    }

    override fun sendEvent(eventName: String, reqResult: String, errMsg: String) {
        // The arguments are reordered for the four-argument form (errMsg before reqResult); with
        // no cached bean nothing is sent.
        currentHoistBean?.let {
            sendEvent(it, eventName, errMsg, reqResult)
        }
    }

    override fun getToufangId(): String? {
        return ""
    }

    override fun isHoistInsertedInRecommend(): Boolean {
        // Becomes true in handleInsertToRecommend before the UI post, and stays true after a
        // clear.
        return hasHoistInsertedInRecommend
    }

    override fun getHoistVideoDataForRecommend(): HoistVideoData? {
        // The cached bean is converted again on each call; after clearHoistVideoDataForRecommend
        // the result is null.
        return convertHoistBeanToVideoData(currentHoistBeanForRecommend)
    }

    override fun clearHoistVideoDataForRecommend() {
        currentHoistBeanForRecommend = null
        LOG.D(TAG, "投放剧数据已清除")
    }

    /**
     * 发送投放AB实验埋点
     */
    private fun sendHoistAbEvent(hoistBean: HoistBean?, abType: String, abValue: String) {
        // JSON or tracker exceptions are caught and logged, so the AB branch in
        // handleHoistDataWithAb goes on to report success.
        try {
            val json = JSONObject().apply {
                put("ab_type", abType)  // "insert_to_recommend" 或 "open_directly"
                put("ab_value", abValue) // "bt0" 或 "bt1"
                put("play_id", hoistBean?.shortPlay?.id ?: "")
                put("play_name", hoistBean?.shortPlay?.name ?: "")
                put("click_time", hoistBean?.devourInfo?.clickTime ?: "")
            }
            SensorEventTracker.trackEvent("toufang_ab_distribute", json)
            LOG.D(TAG, "投放AB埋点已发送: $json")
        } catch (e: Exception) {
            LOG.E(TAG, "sendHoistAbEvent error", e)
        }
    }

    override fun getVisitorId() {
        // Each queued JSON must carry "eventName". It is removed before tracking, so it is not
        // sent as a property; an entry without it raises JSONException and is skipped.
        if (toufangEventList != null && toufangEventList.size > 0) {
            val size = toufangEventList.size
            // Entries stay in the list after replay. Because their "eventName" has been removed, a
            // later call skips them through the JSONException path.
            for (i in 0 until size) {
                try {
                    val event = toufangEventList[i].getString("eventName")
                    toufangEventList[i].remove("eventName")
                    SensorEventTracker.trackEvent(event, toufangEventList[i])
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // One flush after the whole loop sends the replayed events together.
            SensorEventTracker.flush()
        }
    }

    override fun toufangStarted(): Boolean {
        return toufangStart
    }

    private fun postTouFangStart(){
        LiveDataBus.get().with(
            "KEY_TOUFANG_START",String::class.java).postValue("KEY_TOUFANG_START")
    }
}
