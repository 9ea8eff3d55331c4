package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * A gift of a task stage or of a reward ad: its type (e.g. "gold", "cash") and amount.
 */
data class GiftInfo(val type: String? = null, val amount: Int = 0)
