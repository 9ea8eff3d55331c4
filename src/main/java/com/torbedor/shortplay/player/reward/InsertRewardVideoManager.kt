package com.torbedor.shortplay.player.reward

import android.os.Bundle
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.shortplay.player.ui.Const

/**
 * Plays the reward video of a middle-feed ad page through the ad plugin; once the video is over
 * and the page is back, the feed moves on past the ad's page.
 */
class InsertRewardVideoManager {
    private var sceneView: ShortVideoSceneView? = null
    private var finished = false

    fun setVideoSceneView(sceneView: ShortVideoSceneView) {
        this.sceneView = sceneView
    }

    /** [bundle]: the ad (COMMAND_MIDDLE_AD_HASH_CODE) and the episode it is shown in (PLAY_TYPE, playId, episode_id). */
    fun insertRewardVideo(bundle: Bundle) {
        val request = Bundle(bundle).apply { putString(Const.COMMAND, REWARD_REQUEST) }
        AdProxy.transact(request, object : Callback {
            override fun onReply(reply: Bundle?, vararg obj: Any?) {
                if (reply?.getString(REWARD_ACTION) == REWARD_VIDEO_FINISH) finished = true
            }
        })
    }

    /** Called when the page shows again: after a finished reward video it swipes on to the next page. */
    fun processRewardVideoFinishIfNeed() {
        if (!finished) return
        finished = false
        sceneView?.pageView()?.swipeToNextVideo()
    }

    private companion object {
        const val REWARD_REQUEST = "reward_request_action"
        const val REWARD_ACTION = "reward_action"
        const val REWARD_VIDEO_FINISH = "reward_video_finish"
    }
}
