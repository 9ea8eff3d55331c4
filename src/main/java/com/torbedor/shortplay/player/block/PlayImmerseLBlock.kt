package com.torbedor.shortplay.player.block

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView

/**
 * A page's clean-screen (immersive) switch. The state is one for all pages: a tap turns it over
 * and tells every page ("immerse_state_change"), whose other blocks then hide or show.
 */
class PlayImmerseLBlock : Block() {
    /** Where this block's view moves to (translationY, px) in the immersive state. */
    var targetTranslationY = 0f

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        putData(this)
        return TextView(parent!!.context).apply {
            text = "清屏"
            setTextColor(Color.WHITE)
            setOnClickListener {
                setImmerseState(!isImmerseState)
                getData(ShortVideoPageView::class.java)?.putItemData("immerse_state_change", isImmerseState)
            }
        }
    }

    companion object {
        @get:JvmName("immerseState")
        @set:JvmName("immerseState")
        var isImmerseState = false

        @JvmStatic
        fun isImmerseState(): Boolean = isImmerseState

        @JvmStatic
        fun setImmerseState(state: Boolean) {
            isImmerseState = state
        }
    }
}
