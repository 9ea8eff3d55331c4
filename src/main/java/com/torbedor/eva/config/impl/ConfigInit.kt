/*
 * Starts a remote config sync on the IO dispatcher without waiting for it. On success it switches
 * to the UI thread and notifies the collect and player providers, each skipped when insOrNull
 * gives null; a failed sync notifies nobody.
 */
package com.torbedor.eva.config.impl

import com.torbedor.app.tech.config.AppConfigManager
import com.torbedor.app.tech.config.OnRequestResultListener
import com.torbedor.base.router.ICollectProvider
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.utils.HandlerUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun initAppConfig() {
    GlobalScope.launch(Dispatchers.IO) {
        AppConfigManager.sync(object : OnRequestResultListener {
            override fun onSuccess() {
                HandlerUtil.runOnUiThread {
                    // An exception from the first provider also skips the second.
                    try {
                        ICollectProvider.insOrNull()?.onConfigRequestSuccess()
                        IPlayerProvider.insOrNull()?.onConfigRequestSuccess()
                    } catch (e: Exception) {

                    }
                }
            }

            override fun onFail() {
            }
        })
    }
}
