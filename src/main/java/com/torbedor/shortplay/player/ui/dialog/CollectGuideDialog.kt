package com.torbedor.shortplay.player.ui.dialog

import android.app.Activity

/** On leaving a drama not collected: offers to collect it (追剧) before going. */
class CollectGuideDialog(activity: Activity) : ChoiceDialog(activity) {
    private var listener: CollectGuideListener? = null

    interface CollectGuideListener {
        fun onCancelClick()
        fun onSureClick()
    }

    init {
        content("喜欢这部剧吗？加入追剧，更新了第一时间看", "加入追剧" to { listener?.onSureClick() }, "直接退出" to { listener?.onCancelClick() })
    }

    fun setListener(listener: CollectGuideListener) {
        this.listener = listener
    }
}
