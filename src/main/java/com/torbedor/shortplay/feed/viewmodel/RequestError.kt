/*
 * Turns a failed feed request into an error event on the main thread, carrying the HTTP code for
 * HttpException and -1 for anything else.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.net.api.HttpException
import com.torbedor.shortplay.player.data.RequestEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 功能：feed 流数据加载 - 请求 + 结果处理
 */

internal suspend fun AbsFeedViewModel.requestError(e: Throwable, isRefresh: Boolean) {
  withContext(Dispatchers.Main) {
    val code: Int
    when(e) {
      is HttpException -> code = e.code
      else -> code = -1
    }
    // A Throwable that is not an Exception passes null.
    loadMoreSync(RequestEvent.Error(isRefresh, code, e.message ?: "", e as? Exception))
  }
}
