package com.torbedor.app.shortvideo.init

import com.torbedor.utils.APPUtil

/** The app's id on the platform, sent as X-AppId with signed requests. */
const val PLATFORM_APP_ID = APPUtil.APPLICATION_ID

/** Paths on the app's server (a bare path goes to the host setting's server). */
object URL {
    /** The signed-in user's short profile (its creation time). */
    const val URL_PATH_GET_SIMPLE_USER = "/usercenter/user/simple_info"
}
