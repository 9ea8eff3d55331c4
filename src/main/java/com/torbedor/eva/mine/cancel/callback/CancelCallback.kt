package com.torbedor.eva.mine.cancel.callback

import com.torbedor.eva.mine.cancel.ZYPlatformMedia
import com.torbedor.eva.mine.cancel.AccountCancelResult

/** The answer of a deregistration (registered with CancelCallbacks.register, answered by AccountOffNoticeActivity). */
interface CancelCallback {
    /** The account is gone; [code] 0 and the server's [result]. */
    fun onSucceed(media: ZYPlatformMedia?, code: Int, result: AccountCancelResult?)

    /** The user left the notice without deregistering. */
    fun onCancel(media: ZYPlatformMedia?)
}
