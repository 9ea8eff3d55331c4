package com.torbedor.incentive.redpackage.floatView

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.floatView.coinTask.PopUpManager

/** The gold egg float: the seconds of watching until the egg opens. */
class GoldFloatView(activity: Activity) : TaskFloatView(activity) {
    private var eggTv: TextView? = null

    override fun getLayoutId() = R.layout.gold_float_view

    override fun bindViews(view: View) {
        eggTv = view.findViewById(R.id.tv_gold_egg)
    }

    override fun getFloatName(): String = FloatManagerProxy.GOLD_FLOAT_VIEW

    /**
     * [remain] seconds left: the count, nothing without an egg; at 0 the egg is ready and
     * PopUpManager opens it.
     */
    fun setProgress(remain: Int?) {
        eggTv?.text = when {
            remain == null || remain < 0 -> ""
            remain == 0 -> "开金蛋"
            else -> "${remain}s"
        }
        if (remain == 0) PopUpManager.maybeShowPop(this, 0L)
    }

    override fun reset() {
        setProgress(null)
        hideSlideUp()
        hidePop()
    }
}
