package com.torbedor.eva.mine.cancel.callback

import com.torbedor.eva.mine.cancel.ZYPlatformMedia
import p8.a_2

/** The answer of a deregistration (registered with u8.c.a, answered by AccountOffNoticeActivity). */
interface CancelCallback {
    /** The account is gone; [code] 0 and the server's [result]. */
    fun onSucceed(media: ZYPlatformMedia?, code: Int, result: a_2?)

    /** The user left the notice without deregistering. */
    fun onCancel(media: ZYPlatformMedia?)
}
