package com.torbedor.incentive.redpackage.floatView.coinTask.bean

/** The coin ring: [progress] (0-100) through the circle in progress and its [coinNum] coins. */
data class CoinTaskProcess(val progress: Float, val coinNum: Int)
