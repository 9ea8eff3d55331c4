/*
 * Keeps the current feed items up to a given position, appends a fetched page, then on the main
 * thread posts a success event and requests play URLs for the new items only.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.player.data.RequestEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 功能：feed 流数据加载 - 请求 + 结果处理
 */

internal suspend fun AbsFeedViewModel.requestAndReplaceUnexposedResult(
  exposedUpToPosition: Int,
  result: Pair<List<VideoModel>?, Long>?
) {
  withContext(Dispatchers.Main) {
    // 只保留已暴露的条目（不包含未暴露的）
    val exposedAds = dataSource.value.orEmpty().let { current ->
      if (exposedUpToPosition >= 0 && exposedUpToPosition < current.size) {
        current.subList(0, exposedUpToPosition + 1).toList()
      } else {
        current.toList()
      }
    }
    // 追加新数据
    val newData = result?.first.orEmpty()
    val list = exposedAds + newData
    dataSourceSync(list)
    loadMoreSync(RequestEvent.Success(false, newData.isNotEmpty(), result?.first))
    getVideoUrl(result?.first, 0, (result?.first?.size ?: 0) - 1, false)
  }
}
