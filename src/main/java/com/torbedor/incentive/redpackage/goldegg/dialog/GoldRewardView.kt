package com.torbedor.incentive.redpackage.goldegg.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.FitWindowsLinearLayout
import androidx.core.view.get
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.base.bean.VideoWindowType
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.web.api.Callback
import com.torbedor.eva.web.api.webProvider
import com.torbedor.eva.web.ui.H5Activity
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.dialog.BaseDialog
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GiftInfo
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldRewardViewInfo
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.utils.ResourceUtil
import com.torbedor.incentive.redpackage.goldegg.utils.Util
import com.torbedor.incentive.redpackage.goldegg.videoAgain.CountDownHelper
import com.torbedor.incentive.redpackage.goldegg.view.RoundMaterialButton
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.router.api.Router
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil

class GoldRewardView(context: Context) : BaseDialogView(context), LifecycleEventObserver {

    /**
     * Reward and watch flags are reset on each openVideoAd and then built up across several
     * callback replies, so a later "reward_video_finish" sees what earlier replies reported.
     */
    private var adRewardStatus = false
    private var adWatchStatus = false
    private var rewardAmount: TextView? = null
    private var rewardTips: TextView? = null
    private var watchAd: RoundMaterialButton? = null
    private var rewardTips2: TextView? = null

    /**
     * 持有所在的Activity
     */
    private val mActivity: AppCompatActivity

    /**
     * Builds the ad transaction payload from whichever stored ad data matches the current
     * adPosition; missing stored data just leaves the ad keys null.
     */
    private fun getAdBundle(type: String, from: String): Bundle {
        val bundle = Bundle()

        val adData = if (adPosition == GOLD_AD_POSITION) {
            VideoTaskKVStorage.getGoldVideoAdData()
        } else {
            VideoTaskKVStorage.getVideoAgainAdData()
        }

        bundle.putString("adPos", adData?.adPostion)
        bundle.putString("actionId", adData?.actionId)
        bundle.putString("taskId", adData?.taskId)
        bundle.putString("enterPos", from)

        // Only "adClick" and "adShow" set a transact_command; any other type yields a bundle
        // without one.
        when (type) {
            "adClick" -> {
                bundle.putString("transact_command", "COMMAND_DRAW_REWARD_BUTTON_CLICK")
            }
            "adShow" -> {
                bundle.putString("transact_command", "COMMAND_CLIENT_REWARD_BUTTON_SHOW")
            }
        }
        return bundle
    }

    private var exit: ImageView? = null

    private var mGoldRewardViewInfo = GoldRewardViewInfo()

    /**
     * Selects both the stored ad data used in getAdBundle and the success branch in
     * adRewardSuccess; setData overwrites it with each new info.
     */
    private var adPosition = GOLD_AD_POSITION

    private var mPlayerProvider: IPlayerProvider? = null

    /**
     * Filled from the ad reply in openVideoAd and shown as the "+amount" text, falling back to 0
     * when null.
     */
    var mGiftInfo: GiftInfo? = null

    companion object {
        // 普通金币翻倍位置名
        const val GOLD_AD_POSITION = "VIDEO_PLAYER_GOLD"

        // 再看一次金币翻倍位置名
        const val VIDEO_AGAIN_AD_POSITION = "VIDEO_AGAIN"
    }

    init {
        // The context must be an AppCompatActivity, or this cast throws; its lifecycle drives
        // mOnResume through onStateChanged until dismiss removes the observer.
        mActivity = context as AppCompatActivity
        mActivity?.lifecycle?.addObserver(this)

        // Player provider used to pause and resume playback and to register the dialog's window
        // types while it is showing.
        mPlayerProvider = Router.getInstance().getProvider("/main/feed/feed/FeedProviderImpl") as IPlayerProvider
    }

    /**
     * 可连续展示再看一次弹窗的次数
     */
    var perShowCount = 0

    /**
     * 已展示再看一次弹窗的次数
     */
    var hasShowCount = 0


    /**
     * 检测是否能展示再看一次弹窗
     */
    private fun canShow(): Boolean {
        val videoAgainAdData = VideoTaskKVStorage.getVideoAgainAdData()
        videoAgainAdData?.let { data ->
            LOG.I(
                "Z_VIDEO_AGAIN",
                "是否能显示再看一次弹窗:rewardLimitCoun=${data.rewardLimitCount},rewardedCount=${data.rewardedCount}"
            )

            // All three checks must pass: a positive reward limit, rewards still under that limit,
            // and fewer offers shown in this dialog than perShowCount. Example: limit 5, rewarded
            // 2, perShowCount 3, hasShowCount 3 gives false.
            if (data.rewardLimitCount > 0 &&
                data.rewardedCount < data.rewardLimitCount
            ) {

                LOG.I("Z_VIDEO_AGAIN", "hasShowCount=${hasShowCount}")
                LOG.I("Z_VIDEO_AGAIN", "perShowCount=$perShowCount")

                if (hasShowCount < perShowCount) {
                    LOG.I("Z_VIDEO_AGAIN", "是否能显示再看一次弹窗:true")
                    return true
                }
            }
        }
        LOG.I("Z_VIDEO_AGAIN", "是否能显示再看一次弹窗:false")
        return false
    }

    /**
     * Loads the consecutive-offer cap and countdown seconds from stored watch-again data; both
     * stay 0 when the data or its additional block is absent, and 0 countdown means no auto-open.
     */
    fun initData() {
        val videoAgainAdData = VideoTaskKVStorage.getVideoAgainAdData()

        videoAgainAdData?.let {
            perShowCount = it.additional?.consecutive_times ?: 0
            countDownTime = it.additional?.countdown ?: 0
        }

    }

    /**
     * 奖励发放过程中出现异常
     */
    private fun watchCompleteAndRewardFail() {
        LOG.E("GoldRewardView", "watchCompleteAndRewardFail")

        dismiss()
    }

    /**
     * 用户观看了广告一半
     */
    private fun watchUncomplete() {
        // Only logs, so the dialog stays open with its current button and the user can try the ad
        // again.
        LOG.E("GoldRewardView", "watchUncomplete")

    }

    /**
     * currentTime is the live countdown decremented by mHandler; countDownTime is the configured
     * start value copied into each new offer.
     */
    var currentTime = 0
    var countDownTime = 0
    /**
     * Cleared on ON_STOP and set on ON_RESUME; while false the countdown keeps ticking but does
     * not decrement.
     */
    private var mOnResume = true

    /**
     * Called only when a finished ad reply reports a reward; the branch depends on which offer the
     * user just watched.
     */
    private fun adRewardSuccess() {
        LOG.E("GoldRewardView", "adRewardSuccess")
        if (adPosition == GOLD_AD_POSITION) {
            goldRewardSuccess()
        } else {
            videoAgainRewardSuccess()
        }
    }

    /**
     * 再看一次视频广告成功
     */
    private fun videoAgainRewardSuccess() {
        val videoAgainAdData = VideoTaskKVStorage.getVideoAgainAdData()
        var canShow = false

        videoAgainAdData?.let {
            hasShowCount++
            canShow = canShow()
        }

        if (videoAgainAdData != null && canShow) {

            if (mGoldRewardViewInfo == null) {
                mGoldRewardViewInfo = GoldRewardViewInfo()
            }

            mGoldRewardViewInfo.rewardAmount = "+${mGiftInfo?.amount ?: 0}"
            mGoldRewardViewInfo.rewardTips = "恭喜获得"
            //请读广告数据接口获取
            mGoldRewardViewInfo.watchAdText = videoAgainAdData.subTitle

            mGoldRewardViewInfo.adPosition = VIDEO_AGAIN_AD_POSITION
            mGoldRewardViewInfo.countDown = countDownTime

            // With no countdown, rewardTips2 keeps its previous value in the reused info object.
            if (countDownTime != 0) {
                mGoldRewardViewInfo.rewardTips2 = "${countDownTime}秒后进入广告"
            }
            setData(mGoldRewardViewInfo)
        } else {
            canShow = false
            setIknow(canShow)
        }

    }

    /**
     * Stops any pending tick and hides the countdown text so the auto-open cannot fire again.
     */
    private fun removeCountDown() {
        mHandler?.removeMessages(0)
        rewardTips2?.text = ""
        rewardTips2?.visibility = View.GONE
    }

    private fun setIknow(canShow: Boolean) {
        if (!canShow) {
            if (mGoldRewardViewInfo == null) {
                mGoldRewardViewInfo = GoldRewardViewInfo()
            }
            mGoldRewardViewInfo.rewardAmount = "+${mGiftInfo?.amount ?: 0}"
            mGoldRewardViewInfo.rewardTips = "恭喜获得"
            mGoldRewardViewInfo.watchAdText = ResourceUtil.getString(R.string.tips_I_konw)
            mGoldRewardViewInfo.adPosition = ""
            mGoldRewardViewInfo.rewardTips2 = ""
            setData(mGoldRewardViewInfo)


        }
    }

    /**
     * 金币任务页面金币翻倍成功
     */
    private fun goldRewardSuccess() {

        // Stops the gold task loop before possibly marking the gold task as finished.
        val goldTaskData = VideoTaskKVStorage.getGoldTaskData()
        val goldTaskViewModel = GoldTaskViewModel.getViewModel(context)
        goldTaskViewModel?.stopLoop()

        if (goldTaskData != null) {
            val goldCoinTotal = goldTaskData.coinTotal
            val currentViewModel = CoinTaskViewModel.getViewModel(context)
            val durationTime = currentViewModel?.durationTime ?: 0L
            val currentCircle = AllVideoTaskManager.getCurrentCircle(durationTime)
            val perCircleLottieCoinNum = VideoTaskKVStorage.getAllVideoTaskData()?.perCircleLottieCoinNum
            val size = perCircleLottieCoinNum?.size ?: 0
            // Clears hasTask when the circles left, counting the current one, cannot cover
            // coinTotal. Example: 6 entries, current circle 4 gives 3 left; with coinTotal 5, 3 <
            // 5 clears it.
            if (size - currentCircle + 1 < goldCoinTotal) {
                goldTaskData.hasTask = false
                VideoTaskKVStorage.saveGoldTaskData(goldTaskData)
            }
        }

        // Swaps the gold float view for the coin float view on the top activity, keeping this
        // activity's requested orientation.
        if (context is Activity) {
            val requestedOrientation = (context as Activity).requestedOrientation
            FloatManagerProxy.forceHide(
                ActivityStack.getInstance().topActivity,
                "gold_float_view",
                requestedOrientation
            )

            FloatManagerProxy.show(
                ActivityStack.getInstance().topActivity, "coin_float_view", requestedOrientation
            )
        }

        val videoAgainAdData = VideoTaskKVStorage.getVideoAgainAdData()
        var canShow = false

        // Unlike videoAgainRewardSuccess, hasShowCount is not incremented here, so the first
        // watch-again offer after a gold reward is not counted.
        if (videoAgainAdData != null && canShow()) {
            canShow = true

            if (mGoldRewardViewInfo == null) {
                mGoldRewardViewInfo = GoldRewardViewInfo()
            }

            mGoldRewardViewInfo.rewardAmount = "+${mGiftInfo?.amount ?: 0}"
            mGoldRewardViewInfo.rewardTips = "恭喜获得"
            //请读广告数据接口获取
            mGoldRewardViewInfo.watchAdText = videoAgainAdData.subTitle

            mGoldRewardViewInfo.adPosition = VIDEO_AGAIN_AD_POSITION
            mGoldRewardViewInfo.countDown = countDownTime

            CountDownHelper.addCountPos(CountDownHelper.VIDEO_AGAIN)
            if (countDownTime != 0) {
                mGoldRewardViewInfo.rewardTips2 = "${countDownTime}秒后进入广告"

            }
            setData(mGoldRewardViewInfo)


            // Registers the watch-again window alongside the egg window added in show; dismiss
            // removes both.
            mPlayerProvider?.addShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        }

        setIknow(canShow)
    }

    override fun getLayoutId(): Int {
        // Any orientation other than portrait uses the horizontal layout.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return R.layout.gold_reward_dialog
        } else {
            return R.layout.gold_reward_h_dialog
        }
    }

    override fun initView(contentView: View?) {


        watchAd = contentView?.findViewById(R.id.watch_ad)
        rewardTips = contentView?.findViewById(R.id.reward_tips)
        rewardTips?.paint?.isFakeBoldText = true // 设置字体粗体
        watchAd?.paint?.isFakeBoldText = true // 设置字体粗体
        rewardAmount = contentView?.findViewById(R.id.reward_amount)
        rewardTips2 = contentView?.findViewById(R.id.reward_tips2)
        exit = contentView?.findViewById(R.id.exit)
        exit?.setOnClickListener {
            dismiss()
        }
        VideoAgainAdViewModel.getViewModel(context)


        watchAd?.setOnClickListener() {
            val tips_I_konw = ResourceUtil.getString(R.string.tips_I_konw)
            if (tips_I_konw == watchAd?.text) {
                dismiss()
            } else {
                openVideoAd()
            }

        }
        // Runs after the views are bound so the countdown and offer cap are ready before setData
        // is called.
        initData()
    }

    fun onClickClose() {
        // 点击关闭
        dismiss()
    }

    fun openVideoAd() {
        // Cancelling the countdown first keeps the timer from opening a second ad while this one
        // loads.
        removeCountDown()
        ToastUtil.centerShow("正在加载...")
        adRewardStatus = false
        adWatchStatus = false

        // The callback can fire many times per ad, once for each action the ad flow reports.
        webProvider().adTransact(getAdBundle("adClick", mEnterPos), object : Callback {
            override fun onReply(reply: Bundle?, vararg args: Any) {

                // A null reply is ignored and leaves the status flags unchanged.
                reply ?: return

                LOG.E("GoldRewardView", "reply : " + reply.toString())

                val action = reply.getString("reward_action")

                /**
                 * 是否已发奖
                 */
                if (reply.getBoolean("reward_video_success")) {
                    adRewardStatus = true
                }

                /**
                 * 激励视频广告领奖成功
                 */
                if (action == "action_draw_reward_success") {
                    adRewardStatus = true
                }

                /**
                 * 激励视频广告领奖失败
                 */
                if (action == "action_draw_reward_fail") {
                    adRewardStatus = false
                }

                /**
                 * 激励视频是否看完
                 */
                if (action == "reward_video_watch_fail") {
                    adWatchStatus = false
                } else if (action == "reward_video_watch_success") {
                    adWatchStatus = true
                }

                /**
                 * 激励视频播放结束
                 */
                if (action == "reward_video_finish") {
                    // Reward beats watch status: a granted reward always counts as success;
                    // otherwise a partial watch and a full watch without reward take different
                    // paths.
                    if (adRewardStatus) {
                        mGiftInfo = Util.string2GiftInfo(reply)
                        adRewardSuccess()
                    } else if (!adWatchStatus) {
                        // 用户观看了广告一半
                        watchUncomplete();
                    } else if (adWatchStatus) {
                        watchCompleteAndRewardFail();
                    }
                }

                /**
                 * 直接拉起H5
                 */
                if (action == "action_show_middle_ad_page") {
                    // Forwards the reply's countdown, view seconds and position as query
                    // parameters of the H5 page opened on the top activity.
                    val dpCountDownSec = reply.getInt("dpCountDownSec", 0)
                    val rewardViewSec = reply.getInt("rewardViewSec", 0)
                    val showposition = reply.getString("showposition", "")
                    val activity = ActivityStack.getInstance().getTopActivity()
                    if (activity != null) {
                        webProvider().startToH5(
                                http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/tb-ordes.html?"
                                        + "dpCountDownSec=" + dpCountDownSec + "&" + "rewardViewSec=" + rewardViewSec + "&"
                                        + "showposition=" + showposition, "",
                                true, null, activity)


                    }
                }

                if (action == "action_close_h5") {
                    // 关闭H5页面
                    val activity = ActivityStack.getInstance().topActivity
                    // Closes the top page only if it is an H5Activity, after 200 ms, and skips it
                    // if the page was destroyed in the meantime.
                    if (activity is H5Activity) {
                        HandlerUtil.postDelay(200) {
                            if (activity != null && !activity.isDestroyed) {
                                activity.finish()
                            }
                        }
                    }
                }


            }

        })


    }

    override fun onDialogSet(dialog: BaseDialog?) {
        try {
            // Hides every TextView sibling in the dialog's FitWindowsLinearLayout wrapper; any
            // layout surprise is logged rather than thrown.
            if (parent.parent is FitWindowsLinearLayout && parent.parent != null) {
                val viewGroup = parent.parent as ViewGroup
                for (i in 0 until viewGroup.childCount) {
                    if (viewGroup[i] is TextView) {
                        viewGroup[i].visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            LOG.e(e)
        }
    }

    fun setData(data: GoldRewardViewInfo?) {
        // Cancels any running countdown so a refill never leaves two tick loops posting.
        mHandler?.removeMessages(0);
        data?.let { info ->
            adPosition = info.adPosition ?: GOLD_AD_POSITION

            rewardTips?.text = info.rewardTips
            rewardAmount?.text = info.rewardAmount

            watchAd?.let {
                it.text = if (info.watchAdText.isNullOrBlank()) {
                    "我知道了"
                } else {
                    info.watchAdText
                }
            }


            // The countdown starts only when there is tips text and a non-zero countDown; text
            // with 0 shows a static line without a timer.
            if (TextUtils.isEmpty(info.rewardTips2)) {
                rewardTips2?.visibility = View.GONE
            } else {
                rewardTips2?.visibility = View.VISIBLE
                rewardTips2?.text = info.rewardTips2
                currentTime = info.countDown
                CountDownHelper.addCountPos(CountDownHelper.VIDEO_AGAIN)
                if (currentTime != 0) {
                    mHandler?.sendEmptyMessage(0)
                }
            }
        }

        // Marks the gold view as showing only while a gold-position offer is on screen.
        VideoTaskKVStorage.getGoldTaskData()?.let {
            it.goldRewardViewShowing = adPosition == GOLD_AD_POSITION
        }

        // Reports a button show for each setData call; the reply is ignored.
        webProvider().adTransact(getAdBundle("adShow", mEnterPos), object : Callback {
            override fun onReply(reply: Bundle?, vararg args: Any) {

            }

        })
    }

    override fun dismiss() {
        // Undoes what show and the success paths set up: window types, paused playback, countdown,
        // showing flag, priority slot and lifecycle observer.
        super.dismiss()
        mPlayerProvider?.removeShowingWindow(VideoWindowType.WT_EGG)
        mPlayerProvider?.removeShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        mPlayerProvider?.resumePlay()

        mHandler?.removeMessages(0)

        VideoTaskKVStorage.getGoldTaskData()?.goldRewardViewShowing = false
        DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.GLOBAL_POP)
        CountDownHelper.removeCurPos()
        mActivity?.lifecycle?.removeObserver(this)
    }

    // 每秒刷新倒计时，归零后自动打开广告
    private val mHandler: Handler? = object : Handler(Looper.getMainLooper()) {
        // Each tick shows the remaining seconds, decrements while resumed and reposts after one
        // second; reaching 0 opens the ad. Example: start 3 shows 3, 2, 1, then opens on the
        // fourth tick.
        override fun handleMessage(msg: Message) {
            if (currentTime == 0) {
                rewardTips2?.text = ""
                openVideoAd()
            } else {
                if (mOnResume) {
                    rewardTips2?.text = "${currentTime}秒后进入广告"
                    currentTime--
                }
                // The repost happens even while paused, so the countdown resumes at the same value
                // after ON_RESUME.
                sendEmptyMessageDelayed(0, 1_000)
            }
        }
    }

    private var mEnterPos = ""

    /**
     * Sets the enterPos value sent with every ad click and show transaction.
     */
    fun setFrom(from: String) {
        mEnterPos = from
    }

    override fun show() {
        // The show steps are wrapped so DialogPriorityManager can run them later, when the global
        // pop slot is free.
        val activity = context as? Activity
        val showAction = {
            super.show()
            DialogPriorityManager.setGlobalPopShowing(true, activity)


            mPlayerProvider?.addShowingWindow(VideoWindowType.WT_EGG)
            mPlayerProvider?.pausePlay()
            dialog.setOnKeyListener { dialog: DialogInterface, keyCode: Int, event: KeyEvent ->
                when (keyCode) {
                    // Back closes the dialog through the same dismiss path as the exit button.
                    KeyEvent.KEYCODE_BACK -> {
                        onClickClose()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

        if (activity != null) {
            DialogPriorityManager.tryShow(
                DialogPriorityManager.DialogType.GLOBAL_POP,
                activity
            ) {
                showAction.invoke()
            }
        } else {
            // 如果无法获取 Activity，直接显示
            showAction.invoke()
        }
    }

    /**
     * Only resume and stop change mOnResume; pause and other events leave it as is.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                mOnResume = true
            }
            Lifecycle.Event.ON_STOP -> {
                mOnResume = false
            }
            else -> {

            }
        }
    }
}
