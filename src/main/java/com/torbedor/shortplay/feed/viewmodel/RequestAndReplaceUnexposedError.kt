/*
 * Reports a failed feed request by passing an error event to loadMoreSync on the main thread,
 * taking the status code from HttpException and using -1 for any other error.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.net.api.HttpException
import com.torbedor.shortplay.player.data.RequestEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AbsFeedViewModel.requestAndReplaceUnexposedError(error: Throwable) {
    withContext(Dispatchers.Main) {
        val code = if (error is HttpException) error.code else -1
        val msg = error.message.orEmpty()
        // A Throwable that is not an Exception is passed as null here.
        loadMoreSync(RequestEvent.Error(false, code, msg, error as? Exception))
    }
}
