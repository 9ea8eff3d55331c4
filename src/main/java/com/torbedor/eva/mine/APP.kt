/*
 * Module application entry. onCreate publishes the instance through a companion field, initialises
 * ContextUtils and installs a Handler for the current looper. It then calls WXHelper.regToWX only
 * when the main provider exists and reports that privacy was agreed.
 */
package com.torbedor.eva.mine

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.mine.helper.WXHelper
import com.torbedor.modulep.base.PluginBaseApp
import com.torbedor.router.annotation.Module
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.HandlerUtil

@Module("mine")
class APP : PluginBaseApp() {

    companion object {
        var applicationContext: Application? = null

        fun getContext(): Context {
            // Throws NullPointerException if this is called before onCreate has assigned
            // applicationContext.
            return applicationContext!!
        }
    }

    override fun onCreate() {
        super.onCreate()

        APP.applicationContext = this
        ContextUtils.init(this)
        // myLooper is null on a thread without a looper, and in that case no handler is installed.
        Looper.myLooper()?.let { looper ->
            HandlerUtil.setCurrentHandler(Handler(looper))
        }

        //只有同意了用户协议，才能初始化
        if (IMainProvider.insOrNull()?.isPrivacyAgreed() == true) {
            WXHelper.regToWX(ContextUtils.getContext())
        }

    }
}
