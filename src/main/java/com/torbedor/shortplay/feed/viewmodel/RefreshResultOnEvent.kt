package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.player.data.RequestEvent
import kotlinx.coroutines.delay

/**
 * 功能：feed 流数据加载 - 请求 + 结果处理
 */

internal suspend fun AbsFeedViewModel.refreshResultOnEvent(pair: Pair<List<VideoModel>?, Long>) {
  delay(100L)
  // A null list is an empty page.
  dataSourceAsync(pair.first.orEmpty())
  _mLoadMoreEvent.postValue(RequestEvent.Success(true, (pair.first?.size ?: 0) > 0, pair.first))
  // Range is 0 to size - 1; an empty list gives 0 to -1.
  getVideoUrl(pair.first, 0, (pair.first?.size ?: 0) - 1, false)
}
