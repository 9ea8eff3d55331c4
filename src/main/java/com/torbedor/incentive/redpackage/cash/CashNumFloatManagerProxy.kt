/*
 * Stores a FloatManager for each activity for the cash-number float view and shows or briefly
 * hides that view through it. The activity must be registered with addFloatManager first;
 * otherwise, and once it is destroyed, getFloatView returns null and the other calls do nothing.
 */
package com.torbedor.incentive.redpackage.cash

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.utils.LOG

object CashNumFloatManagerProxy {

    const val CASH_NUM_FLOAT_VIEW_TAG = "cash_num_float_view_tag"
    /**
     * Keyed by the activity's toString plus the tag, so each activity has at most one manager
     * here.
     */
    private val floatManagerMap = HashMap<String, FloatManager>()

    private fun getFloatManager(activity: Activity): FloatManager? {
        return floatManagerMap[getKey(activity)]
    }

    private fun getKey(activity: Activity): String {
        return activity.toString() + "-" + CASH_NUM_FLOAT_VIEW_TAG
    }

    fun addFloatManager(activity: Activity, floatManager: FloatManager?) {
        if (floatManager != null) {
            val key = getKey(activity)
            // A repeat add overwrites the entry, and the older observer's two-argument remove
            // cannot delete the newer manager.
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
        LOG.E("CashNumFloatManagerProxy", "forceHide")
        getFloatManager(activity)?.tempForceHide()
    }

    fun show(activity: Activity, orientation: Int) {
        LOG.E("CashNumFloatManagerProxy", "show")
        // This show is FloatManager's method, resolved through the apply receiver.
        getFloatManager(activity)?.apply {
            show(orientation)
        }
    }

}
