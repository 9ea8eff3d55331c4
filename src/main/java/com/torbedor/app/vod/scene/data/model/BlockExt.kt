package com.torbedor.app.vod.scene.data.model

import com.torbedor.app.view.block.BlockManager

object BlockExt {
    /** Block-data key of a scene: whether its players continue an episode where it last stopped. */
    const val KEY_CONTINUE_PLAY = "continue_play"

    fun continuePlay(manager: BlockManager?, enable: Boolean) {
        manager?.putData(KEY_CONTINUE_PLAY, enable)
    }
}
