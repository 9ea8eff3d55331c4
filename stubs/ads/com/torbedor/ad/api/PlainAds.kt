// Stand-in for the ad plugin's position managers (IAdPosManager), one for each position the app
// asks AdProxy for. No ad network is rebuilt: each fills its position with a plain ad (a solid
// placeholder with the word 广告, and the controls whose replies the caller handles), handed over
// through the calls and replies the app's callers wait for. Replies reach the caller's callback
// on the main thread.
package com.torbedor.ad.api

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

private const val COMMAND = "transact_command"

/** A position with no ad: no view, no replies. The positions below fill theirs. */
internal open class PlainAdPosManager(private val callback: Callback) : IAdPosManager {
    protected val handler = Handler(Looper.getMainLooper())

    protected fun reply(reply: Bundle) {
        handler.post { callback.onReply(reply) }
    }

    override fun transact(bundle: Bundle, callback: Callback?): Bundle? = null
    override fun transactObject(code: Int, arg: Any?, callback: Callback?): Any? = null
    override fun getAdView(activity: Activity, bundle: Bundle?): View? = null
    override fun loadAd(activity: Activity, bundle: Bundle?) {}
    override fun setExtras(extras: Bundle?) {}
    override fun onAdShow(activity: Activity, bundle: Bundle?) {}
    override fun onAdHide(activity: Activity, bundle: Bundle?) {}
    override fun onAdResume(activity: Activity, bundle: Bundle?) {}
    override fun onAdPause(activity: Activity, bundle: Bundle?) {}
    override fun onAdDismiss(activity: Activity, bundle: Bundle?) {}

    /** Replies not yet delivered are dropped. */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
    }
}

/** The plain ad: a solid placeholder with 广告 in its middle and [controls] (label, tap) along its top. */
internal fun plainAd(context: Context, vararg controls: Pair<String, () -> Unit>): FrameLayout =
    FrameLayout(context).apply {
        setBackgroundColor(Color.rgb(60, 72, 88))
        addView(label(context, "广告"), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        if (controls.isEmpty()) return@apply
        val bar = LinearLayout(context)
        controls.forEach { (text, tap) -> bar.addView(label(context, text).apply { setOnClickListener { tap() } }) }
        addView(bar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

private fun label(context: Context, text: String) = TextView(context).apply {
    this.text = text
    setTextColor(Color.WHITE)
    textSize = 16f
    setPadding(24, 16, 24, 16)
}

/**
 * The feed's middle position ("PLAYER_FEED"): asked on each page the user lands on
 * (COMMAND_NEED_INSERT_MIDDLE_AD_NEXT), it gives an ad (item_type 1) after every [EVERY]th
 * video counted in "ad_start_in_position", never after an ad, to a VIP, in a paid drama or while
 * the user is ad-free. The load it is asked for then replies COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE
 * with that order, and getAdView hands over the ad's page, whose 关闭 replies param_close_ad and
 * whose 免广告 replies command_click_ad_free_button. The ad-free video (command_show_ad_free_video)
 * is a reward video; once over, the user is ad-free for the task's no_ad_time minutes and the
 * position replies command_free_on_ad.
 */
internal class MiddleFeedAds(callback: Callback) : PlainAdPosManager(callback) {
    private var lastOrder = 0

    override fun transact(bundle: Bundle, callback: Callback?): Bundle? = when (bundle.getString(COMMAND)) {
        "COMMAND_NEED_INSERT_MIDDLE_AD_NEXT" -> {
            val order = bundle.getFloat("ad_start_in_position").toInt()
            val due = bundle.getInt("item_type") == 0 && order - lastOrder >= EVERY && !bundle.getBoolean("isVip") &&
                !bundle.getBoolean("isFee") && !isAdFree()
            if (due) lastOrder = order
            Bundle().apply {
                putInt("item_type", if (due) 1 else 0)
                putInt("order", order)
            }
        }
        "command_show_ad_free_video" -> {
            callback?.let { AdProxy.transact(command("reward_request_action"), it) }
            handler.post { adFreeUntil = SystemClock.elapsedRealtime() + bundle.getInt("no_ad_time") * 60_000L }
            reply(command("command_free_on_ad"))
            null
        }
        "command_is_usr_in_free" -> Bundle().apply { putString("param_is_usr_in_free", isAdFree().toString()) }
        else -> null
    }

    override fun loadAd(activity: Activity, bundle: Bundle?) {
        if (bundle == null || bundle.getBoolean("is_preload")) return
        reply(command("COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE").apply {
            putInt("order", bundle.getInt("order"))
            putInt("item_type", 1)
            putBoolean("isVideoAd", false)
        })
    }

    override fun getAdView(activity: Activity, bundle: Bundle?): View =
        plainAd(activity, "免广告" to { reply(command("command_click_ad_free_button")) }, "关闭" to { reply(command("param_close_ad")) })

    private companion object {
        const val EVERY = 3
    }
}

/** The player's bottom banner ("VIDEO_PLAYER"): a plain ad across the bottom; it replies that it shows, and its height. */
internal class BannerAd(callback: Callback) : PlainAdPosManager(callback) {
    override fun getAdView(activity: Activity, bundle: Bundle?): View {
        val height = (60 * activity.resources.displayMetrics.density).toInt()
        reply(Bundle().apply {
            putBoolean("param_bottom_banner_show", true)
            putInt("param_bottom_banner_height", height)
        })
        return plainAd(activity).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, height, Gravity.BOTTOM) }
    }
}

/**
 * The anchor ad ("CSJ_MDAD_MIX"): shown in every scene after [WAIT_SECONDS] of an episode, told
 * to the caller at once (COMMAND_INIT_CONFIG) and on asking; a request (transactObject 0 with the
 * container) fills the container with the ad.
 */
internal class AnchorAd(callback: Callback) : PlainAdPosManager(callback) {
    init {
        reply(command("COMMAND_INIT_CONFIG").apply { putInt("GET_WAIT_SECONDS", WAIT_SECONDS) })
    }

    override fun transact(bundle: Bundle, callback: Callback?): Bundle? = when (bundle.getString(COMMAND)) {
        "IS_SHOW_ANCHOR_AD" -> Bundle().apply { putBoolean("CAN_SHOW_ANCHOR_AD", true) }
        "GET_WAIT_SECONDS" -> Bundle().apply { putInt("GET_WAIT_SECONDS", WAIT_SECONDS) }
        else -> null
    }

    override fun transactObject(code: Int, arg: Any?, callback: Callback?): Any? {
        if (code == 0 && arg is ViewGroup) {
            arg.removeAllViews()
            arg.addView(plainAd(arg.context), MATCH_PARENT, MATCH_PARENT)
        }
        return null
    }

    private companion object {
        /** Before the gold egg's first pop (5 s of watching), which holds the player. */
        const val WAIT_SECONDS = 3
    }
}

/**
 * The splash ("splash"): a full-screen plain ad; once loaded it replies splash_on_show, then
 * splash_finish after [SHOW_MS] or when its 跳过 is tapped.
 */
internal class SplashAd(callback: Callback) : PlainAdPosManager(callback) {
    override fun getAdView(activity: Activity, bundle: Bundle?): View = plainAd(activity, "跳过" to ::finish)

    override fun loadAd(activity: Activity, bundle: Bundle?) {
        reply(Bundle().apply { putString("splash_action", "splash_on_show") })
        handler.postDelayed(::finish, SHOW_MS)
    }

    private fun finish() {
        handler.removeCallbacksAndMessages(null)
        reply(Bundle().apply { putString("splash_action", "splash_finish") })
    }

    private companion object {
        const val SHOW_MS = 5000L
    }
}

/** Until when (elapsedRealtime) the user's ad-free video keeps the feed free of ads, on every page. */
private var adFreeUntil = 0L

private fun isAdFree() = SystemClock.elapsedRealtime() < adFreeUntil

private fun command(command: String) = Bundle().apply { putString(COMMAND, command) }
