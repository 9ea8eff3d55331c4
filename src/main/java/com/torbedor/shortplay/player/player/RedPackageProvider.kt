/*
 * Serves the router's red-package provider path by handing reward-task view models, exposure
 * events and gold-float updates over to the player feed. Each view model is scoped to an
 * ActivityBase: the passed context if it is one, else the top activity of ActivityStack. Event
 * methods forward to the VideoStatusVM found for a context and do nothing when none is found.
 * Today's read time is kept in TaskCompletionHelper. The saved cash amount is fetched
 * asynchronously through another router provider and returned through a callback.
 */
package com.torbedor.shortplay.player.player

import android.content.Context

import androidx.lifecycle.ViewModelProvider

import com.torbedor.base.ActivityBase
import com.torbedor.base.router.IMine
import com.torbedor.base.utils.toRmb
import com.torbedor.incentive.redpackage.cash.CashTaskViewModel
import com.torbedor.incentive.redpackage.floatView.base.api.IRedPackageProvider
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.router.annotation.Provider
import com.torbedor.router.api.IProvider
import com.torbedor.router.api.Router
import com.torbedor.shortplay.feed.viewmodel.VideoStatusVM
import com.torbedor.shortplay.player.utils.TaskCompletionHelper
import com.torbedor.utils.ActivityStack

@Provider(path = "/main/feed/player/redPackage")
class RedPackageProvider : IRedPackageProvider, IProvider {
    /**
     * ViewModelProvider.get returns the existing instance for that activity, so callers using the
     * same activity share one VideoAgainAdViewModel. Returns null when neither the context nor the
     * top activity is an ActivityBase, including when the context is null.
     */
    override fun createVideoAgainAdViewModel(context: Context?): VideoAgainAdViewModel? {
        if (context is ActivityBase) {
            return ViewModelProvider(context).get(VideoAgainAdViewModel::class.java)
        }
        val activity = ActivityStack.getInstance().topActivity
        if (activity is ActivityBase) {
            return ViewModelProvider(activity).get(VideoAgainAdViewModel::class.java)
        }
        return null
    }

    /**
     * Same lookup order and null case as createVideoAgainAdViewModel, for GoldTaskViewModel.
     */
    override fun createGoldTaskViewModel(context: Context?): GoldTaskViewModel? {
        if (context is ActivityBase) {
            return ViewModelProvider(context).get(GoldTaskViewModel::class.java)
        }
        val activity = ActivityStack.getInstance().topActivity
        if (activity is ActivityBase) {
            return ViewModelProvider(activity).get(GoldTaskViewModel::class.java)
        }
        return null
    }

    /**
     * Same lookup order and null case, for CoinTaskViewModel.
     */
    override fun createCoinTaskViewModel(context: Context?): CoinTaskViewModel? {
        if (context is ActivityBase) {
            return ViewModelProvider(context).get(CoinTaskViewModel::class.java)
        }
        val activity = ActivityStack.getInstance().topActivity
        if (activity is ActivityBase) {
            return ViewModelProvider(activity).get(CoinTaskViewModel::class.java)
        }
        return null
    }

    /**
     * Same lookup order and null case, for CashTaskViewModel.
     */
    override fun createCashTaskViewModel(context: Context?): CashTaskViewModel? {
        if (context is ActivityBase) {
            return ViewModelProvider(context).get(CashTaskViewModel::class.java)
        }
        val activity = ActivityStack.getInstance().topActivity
        if (activity is ActivityBase) {
            return ViewModelProvider(activity).get(CashTaskViewModel::class.java)
        }
        return null
    }

    override fun exposeEvent(
        context: Context,
        event: String,
        position: String?,
        content: String?,
        windowName: String?,
        showAccount: String?,
        positionIsPage: Boolean?
    ) {
        // All arguments, including nulls, are passed through unchanged.
        VideoStatusVM.getVideoStatusVM(context)?.exposeEvent(
            event,
            position,
            content,
            windowName,
            showAccount,
            positionIsPage
        )
    }

    override fun setGoldFloat(context: Context, status: Int) {
        VideoStatusVM.getVideoStatusVM(context)?.setGoldFloat(status)
    }

    /**
     * Stores only the first nonzero duration of the day: once a nonzero value is stored, later
     * calls change nothing. Example: stored 0 and duration 5000 saves 5000; a later call with 8000
     * keeps 5000; a duration of 0 is ignored.
     */
    override fun setTodayReadTime(duration: Long) {
        if (duration.toInt() != 0) {
            val todayReadTime = TaskCompletionHelper.getInstance().todayReadTime
            if (todayReadTime == 0L) {
                TaskCompletionHelper.saveTodayReadTime(duration)
            }
        }
    }

    override fun getTodayReadTime(): Long {
        return TaskCompletionHelper.getInstance().todayReadTime
    }

    override fun exposePop(context: Context, popType: String) {
        VideoStatusVM.getVideoStatusVM(context)?.exposePop(popType)
    }

    override fun getSavedCashAmount(complete: (String?) -> Unit) {
        // A missing provider, or one that is not an IMine, reports null at once instead of waiting
        // for a callback.
        val iMine = Router.getInstance().getProvider("/main/mine/mine/provider") as? IMine
        if (iMine == null) {
            complete(null)
            return
        }
        // The callback receives null on failure or when info is null. Otherwise smallAccountAmount
        // is divided by 100 before formatting, so 1234 becomes "12.34" and then goes through
        // toRmb.
        iMine.getVirtualMoneyInfo(
            { info ->
                val cashAmount = info?.let { data -> (data.smallAccountAmount / 100f).toString().toRmb() }
                complete(cashAmount)
            },
            { complete(null) }
        )
    }

    override fun goldCutDownStart() {
        // Uses the lookup that takes no context, unlike the other event methods. postValue may be
        // called from any thread, and observers receive 1 on the main thread.
        VideoStatusVM.getVideoStatusVM()?.goldCutDownStart?.postValue(1)
    }

    /**
     * Constant 1, whatever the player state.
     */
    override fun getVideoStatusShowMenuValue(): Int {
        return 1
    }

    /**
     * Accepts any method name and arguments and always returns null.
     */
    override fun transact(method: String?, vararg args: Any?): Any? {
        return null
    }
}
