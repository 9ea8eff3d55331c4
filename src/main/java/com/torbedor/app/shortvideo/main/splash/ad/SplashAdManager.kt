package com.torbedor.app.shortvideo.main.splash.ad

import android.app.Activity
import java.util.Collections
import java.util.WeakHashMap

/**
 * The splash ad's state: the activities that take a hot splash (registered from their onCreate
 * until onDestroy) and whether a splash ad is on screen now.
 */
object SplashAdManager {
    private val hosts: MutableSet<Activity> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    @Volatile
    private var showingAd = false

    fun registerHotSplashObserver(activity: Activity) {
        hosts.add(activity)
    }

    fun unRegisterHotSplashObserver(activity: Activity) {
        hosts.remove(activity)
    }

    fun isHotSplashHost(activity: Activity): Boolean = activity in hosts

    fun isShowingAd(): Boolean = showingAd

    fun setShowingAd(showing: Boolean) {
        showingAd = showing
    }
}
