package com.torbedor.app.vod.scene.event

import com.bytedance.playerkit.utils.event.Event

/** The page view could not start the current item's playback; [code] says why. */
class SceneActionStartPlaybackError(val code: Int, val errorMsg: String?) : Event(EVENT_CODE) {
    companion object {
        const val EVENT_CODE = 30001

        /** The item has no play URL yet. */
        const val CODE_NO_URL = 1
    }
}
