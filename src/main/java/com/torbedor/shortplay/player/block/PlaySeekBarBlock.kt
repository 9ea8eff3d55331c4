/*
 * Keeps a SeekBar in step with the page's player and turns drags into seeks. Progress events from
 * the page view are applied only while no drag runs and only when this page is the current one.
 * Touches forwarded through "drag_seek_event" go to the bar's own onTouchEvent, so they take the
 * same start and stop tracking path as a finger on the bar. Binding a new episode resets the bar
 * to 0.
 */
package com.torbedor.shortplay.player.block

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.bytedance.playerkit.player.event.InfoProgressUpdate
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel

/**
 * The page's seek bar at its bottom, following the playing episode's position (ms). A drag on it,
 * or on the tab bar ("drag_seek_event", its moves and the lift), sets the feed's seekbarDrag while
 * it lasts and seeks the player where it is let go.
 */
class PlaySeekBarBlock : Block(), SeekBar.OnSeekBarChangeListener {
    private var dragging = false

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View = SeekBar(parent!!.context).apply {
        // A width of 0 with start and end constraints stretches the bar across the page.
        layoutParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        setOnSeekBarChangeListener(this@PlaySeekBarBlock)
    }

    override fun onViewCreated() {
        val bar = view as SeekBar
        val pageView = getData(ShortVideoPageView::class.java) ?: return
        // Evaluated on every event, since the current page changes as the user swipes.
        val current = { pageView.currentChildManager?.view === bar.parent }
        pageView.addPlaybackListener { event ->
            if (event is InfoProgressUpdate && !dragging && current()) {
                // The bar counts in ms. A 60000 ms episode at 15000 ms gives max 60000 and
                // progress 15000.
                bar.max = event.duration.toInt()
                bar.progress = event.currentPosition.toInt()
            }
        }
        getObservable("view_holder_bind", Boolean::class.java).subscribe { bar.progress = 0 }
        // Only the current page's bar receives the forwarded motion events.
        getObservable("drag_seek_event", MotionEvent::class.java).subscribe { if (current()) bar.onTouchEvent(it) }
    }

    /**
     * Moves during a drag are ignored. The player seeks only on release.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) = drag(true)

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        drag(false)
        // The value on release is the position in ms; releasing at 30000 seeks to 30000.
        getData(ShortVideoPageView::class.java)?.getPlayer()?.seekTo(seekBar.progress.toLong())
    }

    private fun drag(on: Boolean) {
        dragging = on
        // The feed's seekbarDrag mirrors the local flag for as long as the drag lasts.
        getFragment()?.let { FeedPlayerViewModel.getViewModel(it)?.seekbarDrag?.value = on }
    }
}
