package com.torbedor.incentive.redpackage.floatView.coinTask.openRedEnve

/** Hears that every ad of red-envelope task [taskId] has been watched. */
fun interface IOpenRedWatchAd {
    fun onAllWatchSuccess(taskId: String?)
}
