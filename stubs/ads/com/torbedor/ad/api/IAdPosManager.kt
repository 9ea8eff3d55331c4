// Stand-in for the ad plugin's per-position manager (com.torbedor.ad.api.IAdPosManager): the
// members the ad positions' callers use. AdProxy hands out one for each position (PlainAds.kt).
package com.torbedor.ad.api

import android.app.Activity
import android.os.Bundle
import android.view.View

interface IAdPosManager {
    fun transact(bundle: Bundle, callback: Callback?): Bundle?
    fun transactObject(code: Int, arg: Any?, callback: Callback?): Any?
    fun getAdView(activity: Activity, bundle: Bundle?): View?
    fun loadAd(activity: Activity, bundle: Bundle?)
    fun setExtras(extras: Bundle?)
    fun onAdShow(activity: Activity, bundle: Bundle?)
    fun onAdHide(activity: Activity, bundle: Bundle?)
    fun onAdResume(activity: Activity, bundle: Bundle?)
    fun onAdPause(activity: Activity, bundle: Bundle?)
    fun onAdDismiss(activity: Activity, bundle: Bundle?)
    fun onDestroy()
}
