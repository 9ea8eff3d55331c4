package com.torbedor.incentive.redpackage.floatView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieAnimationView
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldTaskData
import com.torbedor.incentive.redpackage.floatView.coinTask.openRedEnve.OpenRedEnveDialog
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.dialog.RewardAgainView
import com.torbedor.utils.ToastUtil

/**
 * The coin red-packet float: the ring of the coin circle in progress and its coins. While a
 * red-envelope task waits, it shows its mark and a tap opens the red-envelope dialog; the coins
 * the server gives for it then show in a RewardAgainView.
 */
class AvatarFloatView(private val activity: Activity) : TaskFloatView(activity) {
    private var progressBar: ProgressBar? = null
    private var coinTv: TextView? = null
    private var redEnvelopeTv: TextView? = null
    private var lottieView: LottieAnimationView? = null
    private var openRedEnveDialog: OpenRedEnveDialog? = null
    private var slideTaskRewarding = false
    private var goldAfterSlideLottie = false
    private var adShowing = false

    override fun getLayoutId() = R.layout.avatar_float_view

    override fun bindViews(view: View) {
        progressBar = view.findViewById(R.id.coin_progress)
        coinTv = view.findViewById(R.id.tv_coin_num)
        redEnvelopeTv = view.findViewById(R.id.tv_red_envelope)
        redEnvelopeTv?.setOnClickListener { openRedEnvelope() }
    }

    override fun getFloatName(): String = FloatManagerProxy.COIN_FLOAT_VIEW

    /** A tap on the float opens the red-envelope dialog while one waits, otherwise goes to [listener]. */
    override fun setOnFloatClickListener(listener: OnFloatClickListener) {
        super.setOnFloatClickListener(object : OnFloatClickListener {
            override fun onClick(layout: View) {
                if (!openRedEnvelope()) listener.onClick(layout)
            }

            override fun onSlideUpClick(layout: View) = listener.onSlideUpClick(layout)
        })
    }

    fun setProgress(progress: Float) {
        progressBar?.progress = progress.toInt()
    }

    fun setCoinNum(coinNum: Int) {
        coinTv?.text = "+$coinNum"
    }

    /** The ring while a feed ad shows (no watch time counts) is dimmed. */
    fun adShowStateChanged(isAdShow: Boolean?) {
        adShowing = isAdShow == true
        alpha = if (adShowing) 0.5f else 1f
    }

    /** A circle of [coinNum] coins is done: the ring starts again. */
    fun goldCoinTaskComplete(coinNum: Int, circle: Int, durationTime: Long) {
        setProgress(0f)
        showPop("+$coinNum 金币", "第${circle}圈完成")
        postDelayed({ hidePop() }, POP_MILLIS)
    }

    /** Every circle is done: [coinTotal] coins today (0: the count is not known). */
    fun allTaskFinish(coinTotal: Int) {
        setProgress(100f)
        coinTv?.text = if (coinTotal > 0) "今日+$coinTotal" else "已完成"
    }

    /** The time watched today ([todayDuration] ms) and the ring's [progress], after a return to the page. */
    fun refreshGoldView(todayDuration: Long, progress: Float?) {
        progress?.let { setProgress(it) }
    }

    /** The gold task ahead: the eggs left show on the float. */
    fun setGoldTaskInfo(goldTask: GoldTaskData?, circle: Int, durationTime: Long) {
        setTagCount(goldTask?.goldFloatRemainder ?: 0)
    }

    /** The mark shows while a red-envelope task waits. */
    fun reFreshRedEnvelopeView() {
        redEnvelopeTv?.visibility = if (AllVideoTaskManager.redEnvelopeData != null) View.VISIBLE else View.GONE
    }

    /** Shows again a red-envelope dialog that an ad hid. */
    fun refreshOpenRedEnveDialogStatus() {
        openRedEnveDialog?.tryResumeDialog()
    }

    /**
     * Opens the red-envelope dialog of the waiting task; false when there is none. Once all its
     * ads are watched, the server's coins for it show in a RewardAgainView.
     */
    fun openRedEnvelope(): Boolean {
        val task = AllVideoTaskManager.redEnvelopeData ?: return false
        if (AllVideoTaskManager.openRedEnveDialogShow) return true
        val stage = task.sub_task_list?.firstOrNull()
        openRedEnveDialog = OpenRedEnveDialog(activity).apply {
            setRedEnveInfo((stage?.reward_amount ?: 0).toFloat(), stage?.view_video_limit ?: 0)
            setRedWatchListener { taskId -> drawRedEnvelope(taskId) }
            show()
        }
        return true
    }

    private fun drawRedEnvelope(taskId: String?) {
        val viewModel = CoinTaskViewModel.getViewModel(activity) ?: return
        viewModel.drawRedEnvelope(taskId) { coins ->
            reFreshRedEnvelopeView()
            if (coins == null) {
                ToastUtil.showShort("领取失败，请稍后再试")
            } else if (activity is FragmentActivity && !activity.isFinishing) {
                RewardAgainView(activity).apply {
                    buildYewuRewardAndAgainOrIKnow(coins, "red_envelope")
                    show()
                }
            }
        }
    }

    fun setRedEnvelopLottieView(view: LottieAnimationView) {
        lottieView = view
    }

    override fun setRewarding() {
        slideTaskRewarding = true
        super.setRewarding()
    }

    fun isSlideTaskRewarding(): Boolean = slideTaskRewarding

    /** The gold float is to show once the slide-up reward animation ends. */
    fun showGoldAfterSlideLottie(show: Boolean) {
        goldAfterSlideLottie = show
    }

    /**
     * The slide-up stage's [coinNumber] coins: the animation plays (when there is one); then the
     * next stage shows, or the line goes with the last, and the gold float comes if it waited.
     */
    fun showSlideTaskLottie(isLastTask: Boolean, coinNumber: Int) {
        showPop("+$coinNumber 金币", "上滑任务完成")
        val end = {
            slideTaskRewarding = false
            hidePop()
            if (isLastTask) hideSlideUp() else setShowData()
            if (goldAfterSlideLottie) {
                goldAfterSlideLottie = false
                FloatManagerProxy.show(activity, FloatManagerProxy.GOLD_FLOAT_VIEW, activity.requestedOrientation)
            }
        }
        val lottie = lottieView
        if (lottie?.composition == null) {
            postDelayed(end, POP_MILLIS)
            return
        }
        lottie.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                lottie.removeAnimatorListener(this)
                end()
            }
        })
        lottie.playAnimation()
    }

    fun showSlideUpTaskTips() {
        showPop(context.getString(R.string.float_slide_up), "")
    }

    fun dismissSlideUpTaskTips() = hidePop()

    fun onStop() {
        lottieView?.pauseAnimation()
    }

    fun onDestroy() {
        lottieView?.cancelAnimation()
        openRedEnveDialog?.dismiss()
        openRedEnveDialog = null
    }

    override fun reset() {
        setProgress(0f)
        coinTv?.text = ""
        slideTaskRewarding = false
        hideSlideUp()
        hidePop()
        reFreshRedEnvelopeView()
    }

    private companion object {
        const val POP_MILLIS = 2000L
    }
}
