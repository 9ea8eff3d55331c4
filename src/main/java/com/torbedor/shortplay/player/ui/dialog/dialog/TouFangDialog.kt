package com.torbedor.shortplay.player.ui.dialog.dialog

import android.app.Activity
import com.torbedor.shortplay.player.ui.dialog.ChoiceDialog

/** A campaign's drama arrived while another plays: asks whether to switch to it. */
class TouFangDialog(activity: Activity) : ChoiceDialog(activity) {
    private var playName: String? = null
    private var onConfirm: ((goPlay: Boolean) -> Unit)? = null

    /** The campaign's drama; [cover] is not shown. */
    fun setPlayInfo(name: String?, cover: String?) {
        playName = name
    }

    fun setOnConfirmListener(listener: (goPlay: Boolean) -> Unit) {
        onConfirm = listener
    }

    override fun show() {
        content("要去看《${playName.orEmpty()}》吗？", "去观看" to { onConfirm?.invoke(true) }, "暂不" to { onConfirm?.invoke(false) })
        super.show()
    }
}
