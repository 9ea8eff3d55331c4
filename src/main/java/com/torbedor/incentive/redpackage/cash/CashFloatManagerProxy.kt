/*
 * Keeps one FloatManager per activity for the cash float view, so callers can show it or hide it
 * for a while by passing that activity. addFloatManager must be called first. Until then, and
 * after the activity is destroyed, lookups return null and show and forceHide do nothing. A second
 * add for the same activity replaces the first.
 */
package com.torbedor.incentive.redpackage.cash

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.utils.LOG

object CashFloatManagerProxy {

    const val CASH_FLOAT_VIEW_TAG = "cash_float_view_tag"
    /**
     * An added manager stays mapped until its activity is destroyed.
     */
    private val floatManagerMap = HashMap<String, FloatManager>()

    private fun getFloatManager(activity: Activity): FloatManager? {
        return floatManagerMap[getKey(activity)]
    }

    private fun getKey(activity: Activity): String {
        // Example: an activity whose toString is "A" maps to "A-cash_float_view_tag".
        return activity.toString() + "-" + CASH_FLOAT_VIEW_TAG
    }

    fun addFloatManager(activity: Activity, floatManager: FloatManager?) {
        if (floatManager != null) {
            val key = getKey(activity)
            // Every add registers another observer; the two-argument remove drops the entry only
            // if it still holds this observer's manager, so a replaced manager's observer leaves
            // the newer entry alone. Activities that are not a LifecycleOwner get no observer.
            floatManagerMap[key] = floatManager
            // Dropped when the activity is destroyed, so the map keeps no closed page's views.
            (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) floatManagerMap.remove(key, floatManager)
            })
        }
    }

    fun getFloatView(activity: Activity): BaseFloatView? {
        return getFloatManager(activity)?.floatView
    }

    fun forceHide(activity: Activity) {
        LOG.E("CashFloatManagerProxy", "forceHide")
        getFloatManager(activity)?.tempForceHide()
    }

    fun show(activity: Activity, orientation: Int) {
        LOG.E("CashFloatManagerProxy", "show")
        // Inside apply, show resolves to the FloatManager's own method, not this object's.
        getFloatManager(activity)?.apply {
            show(orientation)
        }
    }

}
