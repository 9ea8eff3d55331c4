package com.torbedor.eva.mine.helper

import android.content.Context
import com.torbedor.tripartite.login.SignInService

/** WeChat for sign-in: the app registers with the WeChat SDK once the privacy terms are agreed. */
object WXHelper {
    fun regToWX(context: Context) {
        SignInService.registerWeChat(context)
    }
}
