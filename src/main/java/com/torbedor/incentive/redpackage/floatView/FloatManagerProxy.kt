/*
 * Tracks float views per activity. Each FloatManager is stored under a key made from the
 * activity's toString and a type name, and currentFloat holds the combined key of the float chosen
 * last. show picks gold when the stored gold remainder is positive and coin otherwise, then shows
 * that manager and force-hides the activity's others. hide, forceHide and forceHideOnly act by
 * activity prefix or on the gold type. getFloatView and isShowing only read currentFloat.
 */
package com.torbedor.incentive.redpackage.floatView

import android.app.Activity
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbedor.incentive.redpackage.cash.CashNumFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashNumFloatView
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.LOG

/**
 * 用于管理悬浮球的展示和隐藏
 * 已经对activity进行区分，一个activity内部，同一时间，最多只显示一个悬浮球
 * 悬浮球根据类型进行区分，静态的悬浮球，活动悬浮球（有时间限制的）
 * 静态悬浮球如果和活动悬浮球同时存在，优先展示活动悬浮球
 */
object FloatManagerProxy {

    const val GOLD_FLOAT_VIEW = "gold_float_view"
    const val COIN_FLOAT_VIEW = "coin_float_view"

    /**
     * Starts without an activity prefix, so getFloatView returns null and isShowing false until
     * show, forceHideOnly or refreshCurrentFloat sets it.
     */
    private var currentFloat: String = COIN_FLOAT_VIEW

    val floatManagers = ArrayList<FloatManager>()
    val floatManagerMap = HashMap<String, FloatManager>()

    /**
     * 如果要在加动态让悬浮球在特定的viewGroup中展示，可以动态的在该viewGroup中添加一个悬浮球管理者
     * 在卸载viewGroup的时候一定要调用removeFloatManager，否则会存在内存泄漏
     */
    fun addFloatManager(activity: FragmentActivity, key: String, floatManager: FloatManager?) {
        LOG.E("FloatManagerProxy","addFloatManager:key "+key)
        if (floatManager != null) {
            // A null manager is ignored. Re-adding the same activity and key replaces the earlier
            // manager. It is dropped when the activity is destroyed.
            val mapKey = getKey(activity, key)
            floatManagerMap[mapKey] = floatManager
            // The two-argument remove deletes the entry only while it still maps to this manager,
            // so an observer from a replaced registration leaves the newer manager alone.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) floatManagerMap.remove(mapKey, floatManager)
            })
        }
    }

    /**
     * 在卸载viewGroup的时候一定要调用removeFloatManager，否则会存在内存泄漏
     */
    fun removeFloatManager(activity: FragmentActivity, key: String) {
        // Removes whatever manager is stored for the key; the destroy observer added in
        // addFloatManager stays registered.
        floatManagerMap.remove(getKey(activity, key))
    }


    /**
     * 隐藏activity下的悬浮球
     */
    fun hide(activity: Activity, orientation: Int) {
        // Matches by toString prefix, so every manager of this activity gets tempHide, while
        // currentFloat is left unchanged.
        for (key in floatManagerMap.keys) {
            if (key.startsWith(activity.toString())) {
                floatManagerMap[key]?.tempHide(orientation)
            }
        }
    }


    /**
     * 展示当前需要展示的悬浮球
     * @param activity 悬浮球对应的activity
     */
    fun show(activity: FragmentActivity, orientation: Int) {
        val goldTaskData = VideoTaskKVStorage.getGoldTaskData()
        val goldFloatProcess = goldTaskData?.goldFloatRemainder ?: -1
        LOG.E("FloatManagerProxy","FloatManagerProxy : show,goldFloatProcess: $goldFloatProcess, orientation : $orientation")
        var key = COIN_FLOAT_VIEW
        // A missing gold record counts as -1 and so selects the coin float. The three-argument
        // show sets currentFloat again.
        if (goldFloatProcess > 0) {
            currentFloat = getKey(activity, GOLD_FLOAT_VIEW)
            key = GOLD_FLOAT_VIEW
        } else {
            currentFloat = getKey(activity, COIN_FLOAT_VIEW)
            key = COIN_FLOAT_VIEW
        }
        show(activity, key, orientation)
    }

    /**
     * 强制隐藏指定类型的悬浮球
     */
    fun forceHide(activity: Activity, key: String, orientation: Int) {
        // Only the gold type is handled, and any other key does nothing. After gold is hidden, the
        // coin float is shown through show, which also records it as current.
        if (key == GOLD_FLOAT_VIEW) {
            //强制隐藏金币悬浮球
            val floatManager = floatManagerMap[getKey(activity, GOLD_FLOAT_VIEW)]
            floatManager?.tempForceHide()
            show(activity, COIN_FLOAT_VIEW, orientation)
        }
    }

    /**
     * 根据金币任务剩余情况刷新当前悬浮球，并刷新现金悬浮球的位置
     */
    fun refreshCurrentFloat() {
        val goldTaskData = VideoTaskKVStorage.getGoldTaskData()
        // Same gold-or-coin rule as show, but keyed to the top activity of ActivityStack, and
        // nothing is shown or hidden.
        currentFloat = if ((goldTaskData?.goldFloatRemainder ?: -1) > 0) {
            getKey(ActivityStack.getInstance().topActivity, GOLD_FLOAT_VIEW)
        } else {
            getKey(ActivityStack.getInstance().topActivity, COIN_FLOAT_VIEW)
        }

        // 任务类型确定/oritation确定，就可以判断小金币数显示什么了
        val topActivity = ActivityStack.getInstance().topActivity
        if (topActivity != null) {
            val cashFloatView = CashNumFloatManagerProxy.getFloatView(topActivity)
            (cashFloatView as? CashNumFloatView)?.apply {
                if (visibility == View.VISIBLE) {
                    refreshPositionAndEnsureNoOverlap()
                }
            }
        }
    }


    /**
     * 展示指定key的悬浮球，并隐藏该activity下的其他悬浮球
     * @param activity 悬浮球对应的activity
     */
    fun show(activity: Activity, key: String, orientation: Int) {
        LOG.E("FloatManagerProxy","show:key="+getKey(activity,key))
        if (key == GOLD_FLOAT_VIEW) {
            redPackageProviderOrNull()?.goldCutDownStart()
        }

        // When videoStatusShowMenuValue is 0 outside portrait, the key is only recorded as current
        // and no manager is shown or hidden.
        if (redPackageProviderOrNull()?.videoStatusShowMenuValue == 0 && orientation != Configuration.ORIENTATION_PORTRAIT) {
            currentFloat = getKey(activity, key)
            return
        }

        currentFloat = getKey(activity, key)
        // This call shows only the manager whose key matches and force-hides every other manager
        // of the same activity.
        for (curKey in floatManagerMap.keys) {
            if (curKey == getKey(activity, key)) {
                floatManagerMap[curKey]?.show(orientation)
            } else if (curKey.startsWith(activity.toString())) {
                floatManagerMap[curKey]?.tempForceHide()
            }
        }
    }

    /**
     * 强制隐藏所有
     */
    fun forceHide(activity: Activity) {
        for (key in floatManagerMap.keys) {
            if (key.startsWith(activity.toString())) {
                floatManagerMap[key]?.tempForceHide()
            }
        }
    }

    private fun getKey(activity: Activity, key: String): String {
        return "$activity-$key"
    }

    fun forceHideOnly(activity: Activity, key: String) {
        // Works like the three-argument forceHide for gold, but records coin as current without
        // showing it.
        if (key == GOLD_FLOAT_VIEW) {
            //强制隐藏金币悬浮球
            val floatManager = floatManagerMap[getKey(activity, GOLD_FLOAT_VIEW)]
            floatManager?.tempForceHide()
            currentFloat = getKey(activity, COIN_FLOAT_VIEW)
        }
    }


    /**
     * 获取当前activity正在展示的悬浮球，当前悬浮球不属于该activity时返回null
     */
    fun getFloatView(activity: Activity): BaseFloatView? {

        // Returns null when the current key belongs to another activity, even if this activity has
        // managers registered.
        if (!currentFloat.contains("$activity-")) return null
        return floatManagerMap[currentFloat]?.getFloatView()
    }

    fun getFloatManager(activity: Activity, key: String): FloatManager? {
        return floatManagerMap[getKey(activity, key)]
    }

    fun isShowing(activity: Activity, key: String): Boolean {
        // Compares the exact combined key, so a float hidden by hide still counts as showing while
        // it stays current.
        return TextUtils.equals(currentFloat, getKey(activity, key))
    }

}
