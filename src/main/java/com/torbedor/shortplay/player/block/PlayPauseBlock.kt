/*
 * The block's own view is only the centred play mark. The tap handler sits on its parent, the page
 * root. The pause flag is read from and written to the scene's BlockManager
 * (pageView.blockManager), not the page's.
 */
package com.torbedor.shortplay.player.block

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView

/**
 * A tap on the page pauses the playing episode and marks the scene's manual pause; another plays
 * on and clears it. The play mark in the page's middle shows while the mark is set.
 */
class PlayPauseBlock : Block() {
    /**
     * The constraints centre the glyph, which needs a ConstraintLayout parent. The mark starts
     * hidden until the flag turns true.
     */
    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View = TextView(parent!!.context).apply {
        text = "▶"
        textSize = 48f
        setTextColor(Color.WHITE)
        visibility = View.GONE
        layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
    }

    override fun onViewCreated() {
        // Without a page view the block stays inert: there is no tap handler and the mark stays
        // hidden.
        val pageView = getData(ShortVideoPageView::class.java) ?: return
        val scene = pageView.blockManager
        scene.getObservable(ShortVideoPageView.KEY_MANUAL_PAUSE, Boolean::class.java)
            .subscribe { view?.visibility = if (it) View.VISIBLE else View.GONE }
        (view?.parent as? View)?.setOnClickListener {
            // Only a player that reports it is playing gets paused. A null or stopped player takes
            // the play branch.
            if (pageView.getPlayer()?.isPlaying == true) {
                pageView.controller().pausePlayback()
                scene.putData(ShortVideoPageView.KEY_MANUAL_PAUSE, true)
            } else {
                // The flag is cleared before playback starts, so the mark hides first.
                scene.putData(ShortVideoPageView.KEY_MANUAL_PAUSE, false)
                pageView.startPlayback()
            }
        }
    }
}
