package com.torbedor.app.shortvideo.init

import android.app.Application
import android.os.Bundle
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.ITransactCallback
import com.torbedor.utils.LOG

/**
 * Starts the ad plugin, which may run only once privacy is agreed, and asks it for the ad strategy
 * (which positions show what) through its transact commands.
 */
object AdInitUtil {
    private const val TAG = "AdInitUtil"

    @Volatile
    var isAdSdkInit = false
        private set

    /** Once per process. */
    fun initAdSdk(app: Application) {
        if (isAdSdkInit) return
        isAdSdkInit = true
        transact("COMMAND_INIT_AD_SDK", app.packageName)
    }

    /** Asks for the strategy again, e.g. after a login; [from] names the caller. Nothing before [initAdSdk]. */
    fun loadAdStrategy(from: String) {
        if (!isAdSdkInit) return
        LOG.I(TAG, "loadAdStrategy from $from")
        transact("COMMAND_LOAD_AD_STRATEGY", from)
    }

    private fun transact(command: String, from: String) {
        val data = Bundle()
        data.putString("transact_command", command)
        data.putString("from", from)
        AdProxy.transact(data, ITransactCallback { })
    }
}
