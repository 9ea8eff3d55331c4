/*
 * Drives a floating cash-task badge over the player from two activity-scoped view models and the
 * reward state in CashTaskManager. Progress ticks and cash-data reloads both end in
 * updateCountdown, which turns that state into either a countdown layout or a finished layout. The
 * cash-data reload also restarts the play loop when local and provider time drift apart. Positions
 * are stored in MMKV under portrait and landscape keys, but only while dragging is enabled. In
 * portrait, each show pushes a CashNumFloatView that sits at its default position to just below
 * this badge.
 */
package com.torbedor.incentive.redpackage.cash

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.putIfAbsent
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.theme.ThemeProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProvider
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.OriginCoinTaskBean
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import com.torbedor.web.business.utils.ThirdWebUtil
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.ceil

class CashFloatView(context: Context) : BaseFloatView(context) {

    /**
     * Both view models are scoped to the host activity, so the context passed in must be a
     * FragmentActivity, or the first access throws ClassCastException.
     */
    private val cashTaskViewModel by lazy {
        ViewModelProvider(context as FragmentActivity).get(CashTaskViewModel::class.java)
    }

    private val coinTaskViewModel by lazy {
        ViewModelProvider(this@CashFloatView.context as FragmentActivity).get(CoinTaskViewModel::class.java)
    }


    /**
     * Set only through setCashData; its title goes into the tracking payloads.
     */
    private var cashTaskBean: OriginCoinTaskBean? = null

    /**
     * Today's read time in seconds, as last passed to updateCountdown; show() re-renders from this
     * value.
     */
    private var todayReadDuration = 0L
    /**
     * Read time in seconds at which the next reward is due, copied from CashTaskManager; the
     * countdown is this minus todayReadDuration.
     */
    private var nextRewardTime = 0

    /**
     * Previous and current sub-task copied from CashTaskManager; differing ids mark a
     * just-finished step in updateCountdown.
     */
    private var preSubTaskList: SubTaskList? = null


    private var subTaskList: SubTaskList? = null

    private var parentView: ViewGroup? = null

    private var unRewardCount = 0
    private var rewardMax = 0

    private var isUpdateUI = false
    /**
     * Time of the last exposure event, used for the 500 ms throttle in trackExposure.
     */
    private var lastExposureTrackTime = 0L

    private var redpackLl: FrameLayout? = null
    private var cashTip: TextView? = null
    private var cashTop: TextView? = null
    private var cashDesc: TextView? = null
    private var cashBtn: TextView? = null


    init {
        // Each progress tick is stored in CashTaskManager before updateCountdown reads the
        // manager's reward state back.
        cashTaskViewModel?.taskProcess?.observe(context as FragmentActivity) {
            CashTaskManager.setDuration(it)
            updateCountdown(it)
        }
        // On a cash-data reload, the provider's read time (milliseconds) is reconciled with the
        // local seconds counter.
        coinTaskViewModel?.cashData?.observe(context as FragmentActivity) {
            val vmTime = redPackageProvider().todayReadTime
            val isPlaying = cashTaskViewModel?.isPlaying == true
            LOG.E(
                "CashFloatView",
                "SyncTime: " +
                        "isPlaying=$isPlaying, " +
                        "providerTime=$vmTime, " +
                        "vmTime=${cashTaskViewModel?.durationTime}, " +
                        "localTime=${todayReadDuration * 1000}"
            )
            // While playing, a drift over 2 seconds stops the loop before it is restarted from
            // provider time. For example, 125000 ms gives 125 s; against a local 121 s the gap is
            // 4, so the loop stops and restarts at 125000.
            if (isPlaying) {
                val currentLocalSeconds = vmTime / 1000
                val diffTolerance = abs(currentLocalSeconds - todayReadDuration)
                if (diffTolerance > 2) {
                    cashTaskViewModel?.stopLoop()
                }
                cashTaskViewModel?.videoStartPlay(context as LifecycleOwner, vmTime)
            }
            // The badge is re-rendered from provider time even when nothing is playing.
            updateCountdown(vmTime / 1000)
        }
    }

    /**
     * Shows the in-progress layout, including the countdown string last built by updateCountdown,
     * then the unclaimed-count tip.
     */
    private fun doTask() {
        isUpdateUI = true
        cashTop?.text = "再看剧"
        cashDesc?.text = nextTime
        cashBtn?.text = "微信打款"
        updateTip()
        isUpdateUI = false
    }

    /**
     * Shows rewardMax as whole yuan, and isFinish picks the done-for-today button label. With
     * hasNextTask the layout holds for 2 seconds before doTask switches to the next countdown, and
     * doTask then updates the tip.
     */
    private fun finishTask(money: Int, hasNextTask: Boolean, isFinish: Boolean) {
        cashTop?.text = "累计最高"
        cashDesc?.text = "${money}元"
        cashBtn?.text = if (isFinish) "明日再来" else "待领取"
        if (hasNextTask) {
            postDelayed({
                doTask()
            }, 2000)
        } else {
            updateTip()
        }
    }


    private var nextTime = ""

    /**
     * Up to 180 remaining seconds are shown as seconds, and above that as minutes rounded up. For
     * example, 181 gives ceil(3.02) = 3 minutes and 241 gives 5; zero or negative shows 0 seconds.
     */
    private fun getCountdownTimeString(time: Long): String {
        if (time <= 0) return "0秒"

        return if (time <= 3 * 60) {
            "${time}秒"
        } else {
            val minutes = ceil((time / 60f)).toInt()
            "${minutes}分钟"
        }
    }

    /**
     * Only the portrait key is checked, even in landscape; isAtDefaultPosition is the negation of
     * this result.
     */
    private fun hasSavedPosition(): Boolean {
        val mmkv = MMKV.mmkvWithID("float_view_position", 0)
        return mmkv.containsKey("portrait_cash")
    }

    /**
     * Moves CashNumFloatView 4 dp below this badge, only in portrait and only when this badge has
     * no saved position and the other view is shown at its default position; each skip is logged.
     */
    private fun syncCashNumFloatViewPositionWhenBothDefault() {
        val activity = context as? Activity ?: return
        if (orientation != Configuration.ORIENTATION_PORTRAIT) return

        if (hasSavedPosition()) {
            LOG.I("FloatOverlap", "CashFloatView.syncCashNumFloatViewPositionWhenBothDefault skip: hasSavedPosition=true")
            return
        }
        val cashNum = CashNumFloatManagerProxy.getFloatView(activity) as? CashNumFloatView
        if (cashNum == null) {
            LOG.I("FloatOverlap", "CashFloatView.syncCashNumFloatViewPositionWhenBothDefault skip: cashNum=null")
            return
        }
        if (!cashNum.isShown || !cashNum.isAtDefaultPosition()) {
            LOG.I("FloatOverlap", "CashFloatView.syncCashNumFloatViewPositionWhenBothDefault skip: cashNum.isShown=${cashNum.isShown} cashNum.visibility=${cashNum.visibility} isAtDefaultPosition=${cashNum.isAtDefaultPosition()}")
            return
        }

        // Prefers the live top margin and falls back to the portrait default before layout params
        // exist. For example, top 300 px, height 200 px and 4 dp at density 3 give 512.
        val cashTopMargin = (layoutParams as? FrameLayout.LayoutParams)?.topMargin
            ?: getFloatViewPosition(Configuration.ORIENTATION_PORTRAIT).top
        val belowMe = cashTopMargin + height + dp2px(4f)
        LOG.I("FloatOverlap", "CashFloatView.syncCashNumFloatViewPositionWhenBothDefault applying: cashNum.visibility=${cashNum.visibility} cashNum.isShown=${cashNum.isShown} myTop=$cashTopMargin height=$height belowMe=$belowMe -> cashNum.applyPositionTop($belowMe)")
        cashNum.applyPositionTop(belowMe, false)
    }

    /**
     * INVISIBLE rather than GONE keeps the tip's space, so the layout does not shift when the
     * count drops to zero.
     */
    private fun updateTip() {
        isUpdateUI = true
        if (unRewardCount > 0) {
            cashTip?.text = "${unRewardCount}笔"
            cashTip?.visibility = View.VISIBLE
        } else {
            cashTip?.visibility = View.INVISIBLE
        }
        isUpdateUI = false
    }


    public override fun getFloatName(): String {
        return "cash_float_view_tag"
    }

    /**
     * Inflates with the application context after giving it the Material Components theme resolved
     * by name; the child views kept here are what the label methods and the click listener write
     * to.
     */
    override fun getChildView(): View {
        ContextUtils.getContext().setTheme(
            ThemeProvider.getInstance()
                .getThemeIdByName("Theme_MaterialComponents")
        )
        val view = LayoutInflater.from(ContextUtils.getContext()).inflate(R.layout.cash_float_view, null)
        redpackLl = view.findViewById(R.id.coin_fl)
        cashTip = view.findViewById(R.id.tv_cash_tip)
        cashTop = view.findViewById(R.id.tv_cash_top)
        cashDesc = view.findViewById(R.id.tv_cash_desc)
        cashBtn = view.findViewById(R.id.tv_cash_btn)
        return view
    }


    /**
     * Records the orientation, which saveFloatViewPosition and the position sync later read. The
     * portrait default sits DEFAULT_MARGIN in from the right edge and 92 dp below topPortrait, and
     * a saved rect is used only while dragging is enabled.
     */
    override fun getFloatViewPosition(orientation: Int): Rect {
        this.orientation = orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return if (isEnableDrag) MMKV.mmkvWithID("float_view_position", Context.MODE_PRIVATE)
                .decodeParcelable("portrait_cash", Rect::class.java)
                ?: Rect(
                    screenWidth - DEFAULT_MARGIN - DEFAULT_WIDTH,
                    topPortrait + dp2px(92f),
                    screenWidth - DEFAULT_MARGIN,
                    -1
                )
            else Rect(
                screenWidth - DEFAULT_MARGIN - DEFAULT_WIDTH,
                topPortrait + dp2px(92f),
                screenWidth - DEFAULT_MARGIN,
                -1
            )
        } else {
            // Landscape uses the parent's width once the view is attached, caching the parent in
            // parentView the first time it is seen.
            val landRect = if (isEnableDrag) MMKV.mmkvWithID("float_view_position", Context.MODE_PRIVATE)
                .decodeParcelable("landscape_cash", Rect::class.java) else null
            if (parentView == null && this.parent is ViewGroup) this.parentView = this.parent as ViewGroup
            return landRect ?: Rect(
                (parentView?.width ?: screenWidth) - DEFAULT_MARGIN - DEFAULT_WIDTH,
                dp2px(75f),
                screenWidth - DEFAULT_MARGIN,
                -1
            )
        }
    }

    /**
     * Returns the allowed area for the top activity's orientation: in portrait from topPortrait
     * down to 588 dp (336 + 252), in landscape from 75 dp down to 265 dp (175 + 90) across the
     * parent's width.
     */
    override fun getSaveRect(): Rect {
        // The top activity's current orientation (a Configuration value, as compared below); falls
        // back to portrait when there is no top activity or it is finishing.
        val ori = ActivityStack.getInstance().topActivity?.run { if (isFinishing) null else resources.configuration.orientation }
            ?: Configuration.ORIENTATION_PORTRAIT
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return Rect(
                DEFAULT_MARGIN,
                getTopPortrait(),
                screenWidth - DEFAULT_MARGIN,
                dp2px(336f + 252f)
            )
        } else {
            if (parentView == null && this.parent is ViewGroup) this.parentView = this.parent as ViewGroup

            return Rect(
                DEFAULT_MARGIN,
                dp2px(75f),
                (parentView?.width ?: screenWidth) - DEFAULT_MARGIN,
                dp2px(175f + 90f)
            )
        }
    }


    override fun requestLayout() {
        // While isMove is true, layout requests, such as those from label changes, are dropped.
        if (isMove) return
        super.requestLayout()
    }

    override fun hide() {
        super.hide()
    }

    fun reset() {
        cashTaskViewModel?.reset()
    }

    /**
     * Sends at most one event per 500 ms and only while visible; the timestamp is set only when a
     * tracker is given, so a null track does not use up the window.
     */
    fun trackExposure(track: IViewTrack?) {
        if (visibility != VISIBLE) return
        val now = System.currentTimeMillis()
        if (now - lastExposureTrackTime < 500) return
        track?.run {
            lastExposureTrackTime = now
            val card = JSONObject()
            if (cashTip?.visibility == VISIBLE) card.putIfAbsent("remaining_count", "${unRewardCount}笔")
            val text = "${cashTop?.text ?: ""}${cashDesc?.text ?: ""}"
            card.putIfAbsent("task_describe", text)
            card.putIfAbsent("content", cashBtn?.text?.toString() ?: "")
            card.putIfAbsent("task_name", cashTaskBean?.title)
            TrackUtils.track(this, "get_mod_cash", card)
        }
    }

    /**
     * Sends the same payload as exposure under the click event, without the throttle or the
     * visibility check.
     */
    fun trackClick(track: IViewTrack?) {
        track?.run {
            val card = JSONObject()
            if (cashTip?.visibility == VISIBLE) card.putIfAbsent("remaining_count", "${unRewardCount}笔")
            val text = "${cashTop?.text ?: ""}${cashDesc?.text ?: ""}"
            card.putIfAbsent("task_describe", text)
            card.putIfAbsent("content", cashBtn?.text?.toString() ?: "")
            card.putIfAbsent("task_name", cashTaskBean?.title)
            TrackUtils.track(this, "click_mod_cash", card)
        }
    }

    /** Opens the welfare page at the cash task, as a click on the float does on the player. */
    fun jumpPage() {
        ThirdWebUtil.showWelfareHalf(false, "short_play_cash")
    }

    fun setCashData(bean: OriginCoinTaskBean?) {
        this.cashTaskBean = bean
    }

    /**
     * With drag enabled, the container's own listener is cleared and clicks are left to the base
     * class; otherwise the container forwards clicks that pass isFastDoubleShake.
     */
    override fun setOnFloatClickListener(listener: OnFloatClickListener) {
        super.setOnFloatClickListener(listener)
        if (isEnableDrag) redpackLl?.setOnClickListener(null)
        else redpackLl?.setOnClickListener {
            if (isFastDoubleShake()) {
                redpackLl?.run {
                    listener.onClick(this)
                }
            }
        }
    }

    override fun isAtDefaultPosition(): Boolean = !hasSavedPosition()
    /**
     * Copies the manager's state, then picks a layout. All tasks rewarded shows the finished label
     * and stops playback. No current sub-task shows the pending label. A changed sub-task id
     * uploads duration and shows the total for 2 s. Otherwise the countdown shows: next reward at
     * 300 s with 120 s read gives 180 seconds.
     */
    fun updateCountdown(todayReadDuration: Long) {
        this.todayReadDuration = todayReadDuration
        this.nextRewardTime = CashTaskManager.nextRewardTime
        this.nextTime = getCountdownTimeString(nextRewardTime - todayReadDuration)
        this.preSubTaskList = CashTaskManager.preSubTaskList
        this.subTaskList = CashTaskManager.subTaskList
        unRewardCount = CashTaskManager.unRewardCount
        this.nextRewardTime = CashTaskManager.nextRewardTime
        rewardMax = CashTaskManager.rewardMax
        if (CashTaskManager.allTaskIsRewarded) {
            finishTask(rewardMax, false, true)
            cashTaskViewModel?.videoStopPlay()
        } else if (subTaskList == null) {
            finishTask(rewardMax, false, false)
        } else if (preSubTaskList != null && preSubTaskList?.id != subTaskList?.id) {
            onTaskListener?.uploadDuration()
            finishTask(rewardMax, true, false)
        } else doTask()
    }

    fun videoStartPlay(lifecycleOwner: LifecycleOwner, time: Long?) {
        // Skipped once all tasks are rewarded, matching the stop in updateCountdown.
        if (!CashTaskManager.allTaskIsRewarded) {
            cashTaskViewModel?.videoStartPlay(lifecycleOwner, time)
        }
    }

    fun videoStopPlay() {
        cashTaskViewModel?.videoStopPlay()
    }

    override fun show() {
        LOG.I("FloatOverlap", "CashFloatView.show() entry topMargin=${(layoutParams as? FrameLayout.LayoutParams)?.topMargin} height=$height")
        // Set before any position lookup, because getFloatViewPosition and saveFloatViewPosition
        // both read isEnableDrag.
        isEnableDrag = !isCanNotDrag
        setLayoutParamsWhenShow()
        super.show()
        updateCountdown(todayReadDuration)
        // Runs after layout, so the height and margin used to place CashNumFloatView are real
        // values.
        post {
            refreshPosition()
            val activity = context as? Activity
            val cashNum = if (activity != null) {
                CashNumFloatManagerProxy.getFloatView(activity) as? CashNumFloatView
            } else null
            LOG.I("FloatOverlap", "CashFloatView.show() post refreshPosition done cashNum.visibility=${cashNum?.visibility} cashNum.isShown=${cashNum?.isShown} myTop=${(layoutParams as? FrameLayout.LayoutParams)?.topMargin}, calling syncCashNumFloatViewPositionWhenBothDefault")
            syncCashNumFloatViewPositionWhenBothDefault()
        }
    }

    /**
     * Performs the same post-layout refresh and sync as show, for callers that do not show the
     * view again.
     */
    fun refreshPositionAndSyncCashNum() {
        post {
            refreshPosition()
            syncCashNumFloatViewPositionWhenBothDefault()
        }
    }


    override fun saveFloatViewPosition(rect: Rect) {
        // Saves under the key for the orientation recorded by the last getFloatViewPosition call.
        if (!isEnableDrag) return
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            MMKV.mmkvWithID("float_view_position", Context.MODE_PRIVATE).encode("portrait_cash", rect)
        } else {
            MMKV.mmkvWithID("float_view_position", Context.MODE_PRIVATE).encode("landscape_cash", rect)
        }
    }

    fun loadCashTask() {
        // Reloads only while visible; the result comes back through the cashData observer in init.
        if (visibility == VISIBLE) coinTaskViewModel?.loadCashTask()
    }


    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        // Every resume reloads the cash task, regardless of visibility.
        if (event == Lifecycle.Event.ON_RESUME) coinTaskViewModel?.loadCashTask()
    }
}
