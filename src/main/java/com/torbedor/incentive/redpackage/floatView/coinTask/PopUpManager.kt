package com.torbedor.incentive.redpackage.floatView.coinTask

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.incentive.redpackage.floatView.AvatarFloatView
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.GoldFloatView
import com.torbedor.incentive.redpackage.floatView.TaskFloatView
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldRewardViewInfo
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.dialog.GoldRewardView
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.utils.DATE
import com.torbedor.utils.db.SPHelperTemp

/**
 * The floats' pops, one at a time: the gold reward view when the gold egg is ready, and the
 * cash bubbles on the coin float (once a day each).
 */
object PopUpManager {
    private const val BUBBLE_MILLIS = 3000L
    private const val GOLD_FROM = "gold_float"

    private val handler = Handler(Looper.getMainLooper())
    private var bubbleOn: TaskFloatView? = null
    private val hideBubble = Runnable { hideBubble() }

    /** A pop of the floats is up. */
    var isPopShowing = false
        private set

    /**
     * When [goldFloatView] shows and its egg is ready, opens the egg at the server and shows its
     * coins in a GoldRewardView, whose ad doubles them.
     */
    fun maybeShowPop(goldFloatView: GoldFloatView?, durationTime: Long) {
        val view = goldFloatView?.takeIf { it.visibility == View.VISIBLE } ?: return
        val activity = view.context as? AppCompatActivity ?: return
        val viewModel = GoldTaskViewModel.getViewModel(activity) ?: return
        if (isPopShowing || !viewModel.isEggReady() || VideoTaskKVStorage.goldTaskData?.goldRewardViewShowing == true) return
        isPopShowing = true
        viewModel.openEgg { coins ->
            if (coins == null || activity.isFinishing) {
                isPopShowing = false
                return@openEgg
            }
            GoldRewardView(activity).apply {
                setOnShowOrDismissListener(popClosedListener())
                setFrom(GOLD_FROM)
                setData(GoldRewardViewInfo().apply {
                    rewardAmount = "+$coins"
                    rewardTips = "金蛋开启，恭喜获得"
                    watchAdText = VideoTaskKVStorage.goldVideoAdData?.subTitle
                    adPosition = GoldRewardView.GOLD_AD_POSITION
                })
                show()
            }
        }
    }

    /** Shows "X元可提现" on the coin float once a day when the user's cash reaches the withdraw level. */
    fun showCashPop(avatarFloatView: AvatarFloatView, durationTime: Long) {
        val (cash, level) = cashAndLevel(avatarFloatView) ?: return
        if (cash >= level) showBubble(avatarFloatView, "cash", "${yuan(cash)}元可提现", "去提现")
    }

    /** Shows how much cash is missing to withdraw, once a day, while there is some but not enough. */
    fun isShowPopWithdrawLater(floatView: BaseFloatView?, durationTime: Long) {
        val view = floatView as? TaskFloatView ?: return
        val (cash, level) = cashAndLevel(view) ?: return
        if (cash in 1 until level) showBubble(view, "withdraw_later", "已攒${yuan(cash)}元", "再攒${yuan(level - cash)}元可提现")
    }

    fun release() {
        handler.removeCallbacks(hideBubble)
        hideBubble()
    }

    /** The user's cash and withdraw level in fen, when known. */
    private fun cashAndLevel(view: View): Pair<Int, Int>? {
        val userCash = CoinTaskViewModel.getViewModel(view.context)?.userCash?.value ?: return null
        val level = ((userCash.withdrawLevel.toDoubleOrNull() ?: return null) * 100).toInt()
        return userCash.cashBalance to level
    }

    private fun yuan(fen: Int) = "%.2f".format(fen / 100.0)

    private fun showBubble(view: TaskFloatView, type: String, top: String, bottom: String) {
        if (isPopShowing || view.visibility != View.VISIBLE) return
        val sp = SPHelperTemp.getInstance()
        val key = "float_pop_day_$type"
        val today = DATE.getFixedDayBegin()
        if (sp.getLong(key, 0) == today) return
        sp.setLong(key, today)
        isPopShowing = true
        bubbleOn = view
        view.showPop(top, bottom)
        redPackageProviderOrNull()?.exposePop(view.context, type)
        handler.postDelayed(hideBubble, BUBBLE_MILLIS)
    }

    private fun hideBubble() {
        bubbleOn?.let {
            it.hidePop()
            isPopShowing = false
        }
        bubbleOn = null
    }

    private fun popClosedListener() = object : BaseDialogView.OnShowOrDismissListener {
        override fun onShow() {}
        override fun onDismiss(isGotoOtherPage: Boolean) {
            isPopShowing = false
        }
        override fun onCancel() {
            isPopShowing = false
        }
    }
}
