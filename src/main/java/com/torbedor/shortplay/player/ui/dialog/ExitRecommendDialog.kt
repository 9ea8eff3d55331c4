/*
 * Builds a ChoiceDialog with one button per recommended drama, followed by keep watching, more
 * dramas and close. Every button forwards to a listener set after construction.
 */
package com.torbedor.shortplay.player.ui.dialog

import android.app.Activity
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean

/** On leaving the player: other dramas to watch instead, or stay, or see more in the theater. */
class ExitRecommendDialog(activity: Activity, list: List<PlayEndRecommendBean.RecommendBean>) : ChoiceDialog(activity) {
    private var listener: OnButtonClickListener? = null

    interface OnButtonClickListener {
        fun onRecommendClick(bean: PlayEndRecommendBean.RecommendBean)
        fun onWatchKeepClick()
        fun onCloseClick()
        fun onWatchMoreClick()
    }

    init {
        // Each closure reads listener when it is clicked, so a listener set after init still
        // receives the clicks.
        val dramas: List<Pair<String, () -> Unit>> = list.map { bean -> "看《${bean.name}》" to { listener?.onRecommendClick(bean) } }
        val actions: List<Pair<String, () -> Unit>> = listOf("继续观看" to { listener?.onWatchKeepClick() }, "看更多剧" to { listener?.onWatchMoreClick() }, "关闭" to { listener?.onCloseClick() })
        // Spread into the vararg with the dramas first; an empty list leaves only the three action
        // buttons.
        content("这些剧也很好看", *(dramas + actions).toTypedArray())
    }

    fun setOnButtonClickListener(listener: OnButtonClickListener) {
        this.listener = listener
    }
}
