package com.torbedor.app.shortvideo.main.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.ad.api.IAdPosManager
import com.torbedor.app.shortvideo.main.splash.ad.SplashAdManager

/**
 * The splash ad, through the ad plugin's splash position: [getSplashAdView] gives its view (null
 * when there is no ad), [load] asks for it, and the listener hears when the splash is over. A load
 * that can't start is ended by the timeout message the caller sends ([MSG_TIMEOUT]).
 */
class SplashHelper : Handler(Looper.getMainLooper()) {

    interface SplashActionListener {
        fun jumpToMain(from: String)
        fun removeSplashAdView()
        fun splashAdRender()
        fun isActivityPause(): Boolean
    }

    private var listener: SplashActionListener? = null
    private var activity: Activity? = null
    private var manager: IAdPosManager? = null

    /**
     * The plugin's replies: "splash_action" is "splash_on_show", then "splash_finish", on which the
     * listener goes on to the main page (MainActivity's jumpToPage fades the splash out and removes it).
     */
    private val replies = Callback { reply, _ ->
        when (reply?.getString("splash_action")) {
            "splash_on_show" -> listener?.splashAdRender()
            "splash_finish" -> {
                SplashAdManager.setShowingAd(false)
                listener?.jumpToMain("splash_finish")
            }
        }
    }

    fun setSplashActionListener(listener: SplashActionListener) {
        this.listener = listener
        (listener as? Activity)?.let { activity = it }
    }

    /** The splash position's manager, for the listener's activity; nothing after [destroy]. */
    fun initAdManager() {
        val a = activity ?: return
        if (manager == null) manager = AdProxy.getAdPosManager(a, null, Bundle().apply { putString("adPos", POSITION) }, replies)
    }

    /** Starts loading the ad; false when there is nothing to load from. */
    fun load(): Boolean {
        val a = activity ?: return false
        val m = manager ?: return false
        m.loadAd(a, null)
        return true
    }

    /** The ad's view for [a], or null when the plugin has none to show. */
    fun getSplashAdView(a: Activity): View? {
        if (activity == null) activity = a
        initAdManager()
        val view = manager?.getAdView(a, null)
        if (view != null) SplashAdManager.setShowingAd(true)
        return view
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == MSG_TIMEOUT) listener?.jumpToMain("timeout")
    }

    fun onStart() {
        activity?.let { manager?.onAdShow(it, null) }
    }

    fun onStop() {
        activity?.let { manager?.onAdHide(it, null) }
    }

    fun onResume() {
        activity?.let { manager?.onAdResume(it, null) }
    }

    /** Ends the splash: later messages and replies reach no one. */
    fun destroy() {
        removeCallbacksAndMessages(null)
        manager?.onDestroy()
        manager = null
        listener = null
        activity = null
        SplashAdManager.setShowingAd(false)
    }

    companion object {
        const val MSG_TIMEOUT = 15
        private const val POSITION = "splash"

        /** On a return to the foreground: the splash ad over [a] when [a] takes one and the plugin has one. */
        fun checkShowHotSplashActivity(a: Activity) {
            if (!SplashAdManager.isHotSplashHost(a) || SplashAdManager.isShowingAd()) return
            val helper = SplashHelper()
            val view = helper.getSplashAdView(a) ?: return helper.destroy()
            val root = a.window.decorView as ViewGroup
            root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            helper.setSplashActionListener(object : SplashActionListener {
                override fun jumpToMain(from: String) {
                    root.removeView(view)
                    helper.destroy()
                }

                override fun removeSplashAdView() {
                    root.removeView(view)
                }

                override fun splashAdRender() {}

                override fun isActivityPause(): Boolean = false
            })
            helper.load()
        }

        /** A cold start from the launcher icon opens with the splash; other intents go straight in. */
        fun isNeedShowColdSplashAd(intent: Intent): Boolean =
            intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
    }
}
