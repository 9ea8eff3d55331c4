/*
 * Routes a fetched page on the main thread: a refresh goes to refreshResult and returns early, and
 * any other result is logged and goes to loadMoreResult.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 功能：feed 流数据加载 - 请求 + 结果处理
 */

internal suspend fun AbsFeedViewModel.requestLoadResult(
  isRefresh: Boolean,
  pair: Pair<List<VideoModel>?, Long>
) {
  withContext(Dispatchers.Main) {
    if (isRefresh) {
      refreshResult(pair)
      return@withContext
    }

    LOG.e("DouYinSDKInit loadMoreResult")
    loadMoreResult(pair)
  }
}
