/*
 * Builds a two-button ChoiceDialog whose buttons forward to a listener set later; with no
 * listener, a button only closes the dialog.
 */
package com.torbedor.shortplay.player.ui.dialog

import android.content.Context

/** Asks before a drama leaves the collection (追剧). */
class CancelCollectDialog(context: Context) : ChoiceDialog(context) {
    private var listener: CancelCollectListener? = null

    interface CancelCollectListener {
        fun onSureClick()
        fun onCancelClick()
    }

    init {
        content("确定不再追这部剧了吗？", "取消" to { listener?.onCancelClick() }, "不追了" to { listener?.onSureClick() })
    }

    fun setListener(listener: CancelCollectListener) {
        this.listener = listener
    }
}
