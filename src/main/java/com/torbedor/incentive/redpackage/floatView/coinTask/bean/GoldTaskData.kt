package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/**
 * The stored state of the gold task.
 */
data class GoldTaskData(
    /** Gold rounds left; above 0 the gold float shows instead of the coin float. */
    val goldFloatRemainder: Int = 0
)
