package com.torbedor.incentive.redpackage.floatView.coinTask

import com.torbedor.incentive.redpackage.floatView.coinTask.bean.OriginCoinTaskBean

/**
 * The video tasks' shared state: the red-envelope task, whether its dialog is up, and which coin
 * circle a day's watch time has reached.
 */
object AllVideoTaskManager {
    /** The red-envelope task (its one stage: the coins and the ads to watch), null without one. */
    var redEnvelopeData: OriginCoinTaskBean? = null

    private var dialogShowing = false

    /** An OpenRedEnveDialog is up (also while an ad hides it). */
    val openRedEnveDialogShow: Boolean get() = dialogShowing

    fun setOpenRedEnveDialogShow(show: Boolean) {
        dialogShowing = show
    }

    /**
     * The circle (from 1) that [durationTime] ms of watching is in; past the last circle, one
     * more than the circles there are; 0 without circles.
     */
    fun getCurrentCircle(durationTime: Long): Int {
        val limits = VideoTaskKVStorage.getAllVideoTaskData()?.perCircleDuration ?: return 0
        val index = limits.indexOfFirst { durationTime / 1000 < it }
        return if (index < 0) limits.size + 1 else index + 1
    }
}
