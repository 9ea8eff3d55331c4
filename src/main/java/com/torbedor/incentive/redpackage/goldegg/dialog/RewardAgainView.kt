package com.torbedor.incentive.redpackage.goldegg.dialog

import android.app.Activity
import android.content.Context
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

import com.torbedor.base.bean.VideoWindowType
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.web.api.Callback
import com.torbedor.eva.web.api.webProvider
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.dialog.BaseDialog
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AdData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GiftInfo
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldRewardViewInfo
import com.torbedor.incentive.redpackage.goldegg.utils.ResourceUtil
import com.torbedor.incentive.redpackage.goldegg.utils.Util
import com.torbedor.incentive.redpackage.goldegg.videoAgain.CountDownHelper
import com.torbedor.incentive.redpackage.goldegg.view.RoundMaterialButton
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.router.api.Router
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil

/**
 * Construction casts the context to AppCompatActivity (see init), so any other context throws a
 * ClassCastException. The class observes that activity's lifecycle so the countdown only advances
 * while the screen is visible.
 */
class RewardAgainView(context: Context) : BaseDialogView(context),
    LifecycleEventObserver {
    private val TAG = "GoldRewardView"
    /**
     * Seconds before the re-watch ad opens by itself, loaded by initData from
     * additional.countdown; 0 means no countdown text and no auto-launch.
     */
    var countDownTime = 0
    /**
     * Upper bound for hasShowCount in canShow; it stays 0 when no re-watch data exists, which
     * makes canShow false.
     */
    var perShowCount // 每次最多弹出次数
            = 0

    //当前已展示的次数
    var hasShowCount = 0
    private var rewardTips: TextView? = null
    private var rewardTips2: TextView? = null
    private var rewardAmount: TextView? = null
    private var watchAd: RoundMaterialButton? = null
    private var exit: ImageView? = null
    private var mPlayerProvider: IPlayerProvider? = null
    /**
     * A single instance is mutated and passed to setData by both the re-watch path and setIknow,
     * so fields not overwritten on a path keep their earlier values.
     */
    private var goldRewardViewInfo: GoldRewardViewInfo? = GoldRewardViewInfo()

    //点击激励广告后此状态是否有获取到激励
    private var adRewardStatus = false

    //点击激励广告后此状态是否已完整观看广告
    private var adWatchStatus = false

    //记录进入广告的位置
    private var mEnterPos = ""

    //业务奖励数量
    var mYewuRewardCount = 0
    /**
     * Filled from the ad reply after a rewarded finish; once set, its amount is shown instead of
     * the business reward count.
     */
    var mGiftInfo: GiftInfo? = null

    // /看完视频后继续看视频倒计时
    var currentTime = 0

    // 倒计时
    private val mHandler: Handler?

    // 广告位置，默认激励视频，首次看完视频后，复判为再看一次
    private var adPosition = GOLD_AD_POSITION

    // 激励是否对用户可见
    private var mOnResume = false
    /**
     * Kept so dismiss can remove this observer from the same lifecycle it was added to.
     */
    private val mActivity: AppCompatActivity
    private fun adRewardSuccess() {
        LOG.E(TAG, "adRewardSuccess")
        videoAgainRewardSuccess()
    }

    /**
     * The ad was watched but no reward was granted, so the dialog is closed rather than offering
     * another try.
     */
    private fun watchCompleteAndRewardFail() {
        LOG.E(TAG, "watchCompleteAndRewardFail")
        dismiss()
    }

    /**
     * Only logs; the countdown was already removed by openVideoAd, so the dialog stays open with
     * its current button.
     */
    private fun watchUncomplete() {
        LOG.E(TAG, "watchUncomplete")
    }

    /**
     * With perShowCount 2, the first build shows the offer at hasShowCount 0, the first reward
     * raises it to 1 and the offer is shown again, and the second raises it to 2, where canShow
     * fails and setIknow takes over.
     */
    private fun videoAgainRewardSuccess() {
        val videoAgainAdData = VideoTaskKVStorage.videoAgainAdData
        if (videoAgainAdData != null) {
            // Incremented before canShow so that the ad just finished counts against perShowCount.
            hasShowCount++
        }
        var isEnableVideoAgain = false
        if (videoAgainAdData != null) {
            if (canShow()) {
                if (goldRewardViewInfo == null) {
                    goldRewardViewInfo = GoldRewardViewInfo()
                }
                // With a null gift amount and mYewuRewardCount 50, the amount text becomes "+50".
                goldRewardViewInfo!!.rewardAmount =
                    "+" + (if (mGiftInfo?.amount != null) mGiftInfo?.amount else mYewuRewardCount)
                goldRewardViewInfo!!.rewardTips = "恭喜获得"
                goldRewardViewInfo!!.watchAdText = videoAgainAdData.subTitle
                goldRewardViewInfo!!.adPosition = VIDEO_AGAIN_AD_POSITION
                goldRewardViewInfo!!.countDown = countDownTime
                if (countDownTime != 0) {
                    goldRewardViewInfo!!.rewardTips2 = countDownTime.toString() + "秒后进入广告"
                }
                setData(goldRewardViewInfo)
                isEnableVideoAgain = true
            }
        }
        setIknow(isEnableVideoAgain)
    }

    /**
     * Any pending tick is cancelled first so that two countdowns never run on the handler
     * together.
     */
    private fun setData(data: GoldRewardViewInfo?) {
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
        // The fallback applies only when data or its adPosition is null; any other value,
        // including the one setIknow writes, makes getAdBundle read videoAgainAdData.
        adPosition = data?.adPosition ?: GOLD_AD_POSITION
        if (rewardTips != null) {
            rewardTips!!.text = data?.rewardTips
        }
        if (rewardAmount != null) {
            rewardAmount!!.text = data?.rewardAmount
        }
        if (watchAd != null) {
            // The label also drives the click handler, which closes the dialog when the text
            // equals R.string.tips_I_konw and opens an ad otherwise.
            watchAd!!.text = if (data?.watchAdText.isNullOrBlank()) "我知道了" else data?.watchAdText
        }
        if (TextUtils.isEmpty(data?.rewardTips2)) {
            if (rewardTips2 != null) {
                rewardTips2!!.visibility = GONE
            }
        } else {
            if (rewardTips2 != null) {
                rewardTips2!!.visibility = VISIBLE
            }
            if (rewardTips2 != null) {
                rewardTips2!!.text = data?.rewardTips2
            }
            currentTime = data?.countDown ?: 0
            // Registers the VIDEO_AGAIN position with CountDownHelper; dismiss calls removeCurPos
            // to undo it.
            CountDownHelper.addCountPos(CountDownHelper.VIDEO_AGAIN)
            if (currentTime != 0 && mHandler != null) {
                // The first tick is handled at once; after that the handler reschedules itself
                // every second.
                mHandler.sendEmptyMessage(0)
            }
        }
        // Each setData reports an adShow event for the current adPosition; the reply is ignored.
        webProvider().adTransact(getAdBundle("adShow", mEnterPos),object :Callback{
            override fun onReply(reply: Bundle?, vararg args: Any?) {

            }
        })
    }

    /**
     * "adClick" maps to the button-click command and "adShow" to the button-show command; any
     * other state leaves transact_command out of the bundle.
     */
    private fun getAdBundle(reportAdState: String, enterPos: String): Bundle {
        val bundle = Bundle()
        var adData: AdData? = null
        // Only GOLD_AD_POSITION reads goldVideoAdData; every other position reads
        // videoAgainAdData. A null AdData puts null strings into the bundle.
        if (adPosition == GOLD_AD_POSITION) {
            adData = VideoTaskKVStorage.goldVideoAdData
        } else {
            adData = VideoTaskKVStorage.videoAgainAdData
        }
        bundle.putString("adPos", adData?.adPostion)
        bundle.putString("actionId", adData?.actionId)
        bundle.putString("taskId", adData?.taskId)
        bundle.putString("enterPos", enterPos)
        if ("adClick" == reportAdState) {
            bundle.putString("transact_command", "COMMAND_DRAW_REWARD_BUTTON_CLICK")
        } else if ("adShow" == reportAdState) {
            bundle.putString("transact_command", "COMMAND_CLIENT_REWARD_BUTTON_SHOW")
        }
        return bundle
    }

    /**
     * Does nothing when the re-watch offer was built; otherwise it sets up the final state with
     * the tips_I_konw label and empty second-line text, so the button closes the dialog.
     */
    private fun setIknow(isEnableVideoAgain: Boolean) {
        if (!isEnableVideoAgain) {
            if (goldRewardViewInfo == null) {
                goldRewardViewInfo = GoldRewardViewInfo()
            }
            goldRewardViewInfo!!.rewardAmount = "+" + (if (mGiftInfo?.amount != null) mGiftInfo?.amount else mYewuRewardCount)
            goldRewardViewInfo!!.rewardTips = "恭喜获得"
            goldRewardViewInfo!!.watchAdText = ResourceUtil.getString(R.string.tips_I_konw)
            goldRewardViewInfo!!.adPosition = ""
            goldRewardViewInfo!!.rewardTips2 = ""
            setData(goldRewardViewInfo)
        }
    }

    /**
     * 需要再看一次
     *
     * @return
     */
    private fun canShow(): Boolean {
        // Returns true only when the limit is positive, rewardedCount is below it, and
        // hasShowCount is below perShowCount; for example, a limit of 5 with 5 already rewarded
        // returns false.
        val videoAgainAdData = VideoTaskKVStorage.videoAgainAdData
        if (videoAgainAdData != null) {
            LOG.I(
                "Z_VIDEO_AGAIN",
                "是否能显示再看一次弹窗:rewardLimitCoun=" + videoAgainAdData.rewardLimitCount + ",rewardedCount=" + videoAgainAdData.rewardedCount
            )
            if (videoAgainAdData.rewardLimitCount > 0
                &&
                videoAgainAdData.rewardedCount < videoAgainAdData.rewardLimitCount
            ) {
                LOG.I("Z_VIDEO_AGAIN", "hasShowCount=$hasShowCount")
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

    fun buildYewuRewardAndAgainOrIKnow(ammount: Int, fromPos: String) {
        mEnterPos = fromPos
        val videoAgainAdData = VideoTaskKVStorage.videoAgainAdData
        var isEnableVideoAgain = false
        mYewuRewardCount = ammount
        if (mPlayerProvider != null) {
            // Paired with removeShowingWindow in dismiss.
            mPlayerProvider?.addShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        }
        if (videoAgainAdData != null) {
            if (canShow()) {
                if (goldRewardViewInfo == null) {
                    goldRewardViewInfo = GoldRewardViewInfo()
                }
                // Uses the gift amount whenever a gift is set; otherwise it uses the amount passed
                // in.
                goldRewardViewInfo!!.rewardAmount =
                    "+" + (if (mGiftInfo != null) mGiftInfo?.amount else ammount)
                goldRewardViewInfo!!.rewardTips = "恭喜获得"
                goldRewardViewInfo!!.watchAdText = videoAgainAdData.subTitle
                goldRewardViewInfo!!.adPosition = VIDEO_AGAIN_AD_POSITION
                goldRewardViewInfo!!.countDown = countDownTime
                if (countDownTime != 0) {
                    goldRewardViewInfo!!.rewardTips2 = countDownTime.toString() + "秒后进入广告"
                }
                setData(goldRewardViewInfo)
                isEnableVideoAgain = true
            }
        }
        if (mPlayerProvider != null) {
            // Playback stays paused while the dialog is up and is resumed in dismiss.
            mPlayerProvider?.pausePlay()
        }
        setIknow(isEnableVideoAgain)
    }

    /**
     * Ticks are cancelled right after closing so that a pending tick cannot open an ad after the
     * dialog is gone. After that the window is released, playback resumes, the priority manager is
     * notified, and the lifecycle observer is removed.
     */
    override fun dismiss() {
        super.dismiss()
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
        if (mPlayerProvider != null) {
            mPlayerProvider?.removeShowingWindow(VideoWindowType.WT_VIDEO_AGAIN)
        }
        if (mPlayerProvider != null) {
            mPlayerProvider?.resumePlay()
        }
        val goldTaskData = VideoTaskKVStorage.goldTaskData
        if (goldTaskData != null) {
            // Clears the flag that marks the gold reward view as showing in the shared task data.
            goldTaskData.isGoldRewardViewShowing = false
        }

        // 全局弹窗信息置空
        DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.GLOBAL_POP)
        CountDownHelper.removeCurPos()
        mActivity?.lifecycle?.removeObserver(this)
    }

    override fun getLayoutId(): Int {
        // Any orientation other than portrait uses the horizontal layout.
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) R.layout.gold_reward_dialog else R.layout.gold_reward_h_dialog
    }

    /**
     * Both values keep their previous contents, starting at 0, when no re-watch data is stored.
     */
    fun initData() {
        val adData = VideoTaskKVStorage.videoAgainAdData
        if (adData != null) {
            perShowCount = adData.additional?.consecutive_times ?: 0
            countDownTime = adData.additional?.countdown ?: 0
        }
    }

    /**
     * initData runs last, after the views and click listeners are bound.
     */
    override fun initView(contentView: View?) {
        watchAd = contentView?.findViewById(R.id.watch_ad)
        rewardTips = contentView?.findViewById(R.id.reward_tips)
        if (rewardTips != null) {
            rewardTips!!.paint.isFakeBoldText = true
        }
        if (watchAd != null) {
            watchAd!!.paint.isFakeBoldText = true
        }
        rewardAmount = contentView?.findViewById(R.id.reward_amount)
        rewardTips2 = contentView?.findViewById(R.id.reward_tips2)
        exit = contentView?.findViewById(R.id.exit)
        exit?.setOnClickListener {
            dismiss()
        }
        VideoAgainAdViewModel.getViewModel(context)
        watchAd?.setOnClickListener {
            // The same button either closes the dialog or starts an ad, decided only by comparing
            // its current text with the tips_I_konw string.
            if (ResourceUtil.getString(R.string.tips_I_konw)
                == watchAd?.text
            ) {
                dismiss()
            } else {
                openVideoAd()
            }
        }
        initData()
    }

    /**
     * Also reached from the back key listener installed in show.
     */
    fun onClickClose() {
        dismiss()
    }

    /**
     * dialog显示以后才可获取到 window
     *
     * @param dialog
     */
    override fun onDialogSet(dialog: BaseDialog?) {
        // Runs once the dialog exists. If the grandparent is a FitWindowsLinearLayout, every
        // TextView child of it is hidden; any exception is logged and ignored.
        try {
            if (parent.parent is FitWindowsLinearLayout) {
                val viewGroup = parent.parent as ViewGroup
                var i = 0
                val size = viewGroup.childCount - 1
                while (i <= size) {
                    val childView = viewGroup[i]
                    if (childView is TextView) {
                        childView.visibility = GONE
                    }
                    i++
                }
            }
        } catch (e: Exception) {
            LOG.e(e)
        }
    }

    init {
        mActivity = context as AppCompatActivity

        // 绑定生命周期事件
        mActivity?.lifecycle?.addObserver(this)
        // The non-null cast throws unless the routed provider implements IPlayerProvider.
        val provider = Router.getInstance()
            .getProvider("/main/feed/feed/FeedProviderImpl")
        mPlayerProvider = provider as IPlayerProvider
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // At 0 the text is cleared and the ad opens. Otherwise the tick shows and
                // decrements the time only while the screen is resumed, and while stopped it keeps
                // rescheduling without counting, so the countdown pauses. Starting from 3, it
                // shows 3, 2 and 1 one second apart, then opens the ad.
                if (currentTime == 0) {
                    if (rewardTips2 != null) {
                        rewardTips2!!.text = ""
                    }
                    openVideoAd()
                } else {
                    if (mOnResume) {
                        if (rewardTips2 != null) {
                            rewardTips2!!.text = currentTime.toString() + "秒后进入广告"
                        }
                        currentTime--
                    }
                    sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
        // Starts as visible because no lifecycle event has arrived yet.
        mOnResume = true
    }

    /**
     * Stops the countdown and hides its line so that only one ad launch can come from a click or a
     * tick.
     */
    private fun removeCountDown() {
        if (mHandler != null) {
            mHandler.removeMessages(0)
        }
        if (rewardTips2 != null) {
            rewardTips2!!.text = ""
        }
        if (rewardTips2 != null) {
            rewardTips2!!.visibility = GONE
        }
    }

    /**
     * 开启激励视频
     */
    fun openVideoAd() {
        // Both status flags are reset before each launch because the reply handler sets them over
        // several callbacks.
        removeCountDown()
        ToastUtil.centerShow("正在加载...")
        adRewardStatus = false
        adWatchStatus = false
        webProvider().adTransact(getAdBundle("adClick", mEnterPos),object :Callback{
            override fun onReply(reply: Bundle?, vararg obj: Any?) {
                // Replies arrive as a series of actions. The flags accumulate across them, and
                // only reward_video_finish acts on their combined state.
                if (reply == null) {
                    return
                }
                LOG.E(TAG, "reply : $reply")
                val action = reply.getString("reward_action")
                val isRewardSuccess =
                    reply.getBoolean("reward_video_success")
                if (isRewardSuccess) {
                    adRewardStatus = true
                }
                if (action == "action_draw_reward_success") {
                    adRewardStatus = true
                }
                if (action == "action_draw_reward_fail") {
                    adRewardStatus = false
                }
                if (action == "reward_video_watch_fail") {
                    adWatchStatus = false
                }
                if (action == "reward_video_watch_success") {
                    adWatchStatus = true
                }
                // A reward stores the gift and rebuilds the dialog. A completed watch without a
                // reward closes it, and an incomplete watch only logs.
                if (action == "reward_video_finish") {
                    if (adRewardStatus) {
                        mGiftInfo = Util.string2GiftInfo(reply)
                        adRewardSuccess()
                    } else {
                        if (!adWatchStatus) {
                            watchUncomplete()
                        } else if (adWatchStatus) {
                            watchCompleteAndRewardFail()
                        }
                    }
                }
            }
        })
    }

    /**
     * ON_RESUME and ON_STOP toggle the flag that the handler checks before counting down; other
     * events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> mOnResume = true
            Lifecycle.Event.ON_STOP -> mOnResume = false
            else -> {}
        }
    }


    /**
     * The back key is consumed and routed to onClickClose; other keys pass through.
     */
    override fun show() {
        val activity = context as? Activity
        val showAction = {
            super.show()
            // 全局弹窗信息设置
            DialogPriorityManager.setGlobalPopShowing(true, activity)
            dialog.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onClickClose()
                    true
                } else {
                    false
                }
            }
        }
        if (activity != null) {
            // When and whether showAction runs is left to DialogPriorityManager; without an
            // Activity the dialog is shown directly.
            DialogPriorityManager.tryShow(DialogPriorityManager.DialogType.GLOBAL_POP, activity) {
                showAction()
            }
        } else {
            showAction()
        }
    }

    /**
     * These values are compared with adPosition to choose which stored AdData is reported.
     */
    companion object {
        // 看完视频立即再看一次广告位
        const val VIDEO_AGAIN_AD_POSITION = "VIDEO_AGAIN"

        // 默认激励视频广告位
        const val GOLD_AD_POSITION = "VIDEO_PLAYER_GOLD"
    }
}
