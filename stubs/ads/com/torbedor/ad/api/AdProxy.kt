// Stand-in for the ad plugin's entry point (com.torbedor.ad.api.AdProxy). No ad network is
// rebuilt: splash, feed, banner and anchor positions have no ad, and a reward video is "played"
// at once: it reports shown, rewarded and closed so the app's reward paths run.
package com.torbedor.ad.api

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

object AdProxy {

    /** Commands that play a reward video: the welfare dialogs' button and the gold float. */
    private val REWARD_COMMANDS = setOf("COMMAND_DRAW_REWARD_BUTTON_CLICK", "reward_request_action")

    fun transact(bundle: Bundle, callback: Callback) {
        rewardReplies(bundle).forEach { reply -> onMain { callback.onReply(reply) } }
    }

    fun transact(bundle: Bundle, callback: ITransactCallback) {
        rewardReplies(bundle).forEach { reply -> onMain { callback.callback(reply) } }
    }

    /** A manager for any position: it never has an ad to show. */
    fun getAdPosManager(activity: Activity, any: Any?, extras: Bundle, callback: Callback): IAdPosManager =
        NoAdPosManager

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

    /**
     * No ad: transact answers an empty bundle (item_type 0: nothing to insert;
     * CAN_SHOW_ANCHOR_AD false; GET_WAIT_SECONDS 0), no view, no callbacks.
     */
    private object NoAdPosManager : IAdPosManager {
        override fun transact(bundle: Bundle, callback: Callback?): Bundle = Bundle()
        override fun transactObject(code: Int, arg: Any?, callback: Callback?): Any? = null
        override fun getAdView(activity: Activity, bundle: Bundle?): View? = null
        override fun loadAd(activity: Activity, bundle: Bundle?) {}
        override fun setExtras(extras: Bundle?) {}
        override fun onAdShow(activity: Activity, bundle: Bundle?) {}
        override fun onAdHide(activity: Activity, bundle: Bundle?) {}
        override fun onAdResume(activity: Activity, bundle: Bundle?) {}
        override fun onAdPause(activity: Activity, bundle: Bundle?) {}
        override fun onAdDismiss(activity: Activity, bundle: Bundle?) {}
        override fun onDestroy() {}
    }
}
