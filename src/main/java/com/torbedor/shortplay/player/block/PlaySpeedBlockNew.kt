package com.torbedor.shortplay.player.block

import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.shortplay.player.utils.PlaySpeedRecordUtils

/** A page's play speed: the chosen speed is kept for the next episodes and set on the player. */
class PlaySpeedBlockNew : Block() {
    override fun onViewCreated() {
        putData(this)
    }

    fun setSpeed(speed: Float) {
        PlaySpeedRecordUtils.currentSpeed = speed
        getData(ShortVideoPageView::class.java)?.getPlayer()?.speed = speed
    }
}
