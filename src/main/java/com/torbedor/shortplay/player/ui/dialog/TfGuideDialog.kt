package com.torbedor.shortplay.player.ui.dialog

import android.app.Activity

/** On leaving a drama a campaign brought the user to before it played: asks to stay. */
class TfGuideDialog(activity: Activity) : ChoiceDialog(activity) {
    private var listener: TfGuideListener? = null

    interface TfGuideListener {
        fun onCancelClick()
        fun onSureClick()
    }

    init {
        content("精彩剧情马上开始，再看一会儿吧", "继续观看" to { listener?.onSureClick() }, "取消" to { listener?.onCancelClick() })
    }

    fun setListener(listener: TfGuideListener) {
        this.listener = listener
    }
}
