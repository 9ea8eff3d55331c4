// Stand-in for the ad plugin's entry point (com.torbedor.ad.api.AdProxy). No ad network is
// rebuilt: splash, feed, banner and anchor positions get a plain ad (PlainAds.kt), and a reward
// video is "played" at once: it reports shown, rewarded and closed so the app's reward paths run.
package com.torbedor.ad.api

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

object AdProxy {

    /** Commands that play a reward video: the welfare dialogs' button and the gold float. */
    private val REWARD_COMMANDS = setOf("COMMAND_DRAW_REWARD_BUTTON_CLICK", "reward_request_action")

    fun transact(bundle: Bundle, callback: Callback) {
        rewardReplies(bundle).forEach { reply -> onMain { callback.onReply(reply) } }
    }

    fun transact(bundle: Bundle, callback: ITransactCallback) {
        rewardReplies(bundle).forEach { reply -> onMain { callback.callback(reply) } }
    }

    /** The manager of the position named by the extras' "adPos"; any other position has no ad. */
    fun getAdPosManager(activity: Activity, any: Any?, extras: Bundle, callback: Callback): IAdPosManager =
        when (extras.getString("adPos")) {
            "PLAYER_FEED" -> MiddleFeedAds(callback)
            "VIDEO_PLAYER" -> BannerAd(callback)
            "CSJ_MDAD_MIX" -> AnchorAd(callback)
            "splash" -> SplashAd(callback)
            else -> PlainAdPosManager(callback)
        }

    /**
     * For a reward command: "reward_video_on_show", then "reward_video_watch_success" with
     * reward_video_success=true, then "reward_video_finish", each posted to the main thread.
     * Any other command (preload, button shown) gets no reply.
     */
    private fun rewardReplies(bundle: Bundle): List<Bundle> {
        if (bundle.getString("transact_command") !in REWARD_COMMANDS) return emptyList()
        return listOf(
            Bundle().apply { putString("reward_action", "reward_video_on_show") },
            Bundle().apply {
                putString("reward_action", "reward_video_watch_success")
                putBoolean("reward_video_success", true)
            },
            Bundle().apply { putString("reward_action", "reward_video_finish") },
        )
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
