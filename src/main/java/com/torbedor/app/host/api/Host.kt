package com.torbedor.app.host.api

import com.torbedor.utils.APPUtil

/** The plain settings of this build: the formal (production) DG and the channel it ships in. */
private object BuildHost : IHost {
    private const val DG_FORMAL = 3
    private const val CHANNEL_ID = "official"

    override fun getDG(): Int = DG_FORMAL

    override fun getChannelId(): String = CHANNEL_ID
}

fun host(): IHost = BuildHost

fun isDebug(): Boolean = APPUtil.IS_DEBUG
