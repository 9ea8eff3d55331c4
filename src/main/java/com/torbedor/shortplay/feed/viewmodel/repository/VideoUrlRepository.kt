/*
 * Builds a GET request for one video's playback address from its code and source type, and returns
 * the parsed VideoUrl or null when anything fails.
 */
package com.torbedor.shortplay.feed.viewmodel.repository

import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.httpOrNull
import com.torbedor.base.bean.VideoUrl
import java.util.HashMap
import kotlin.coroutines.cancellation.CancellationException

class VideoUrlRepository:BaseRepository() {

    /**
     * This is resolved once per instance. It uses the PHP host path when httpOrNull() yields one,
     * otherwise the fixed fallback base, and appends the endpoint path.
     */
    val url = (httpOrNull()?.getHostPath(IHttp.Host.PHP) ?: "https://api.shortplay.example") + "/video/client/media/video_url"

    /**
     * 请求视频播放地址，任何异常都返回 null（协程取消照常抛给调用方）
     */
    suspend fun getVideoUrl(videoCode: String?, sourceType: Int?): VideoUrl? {
        try {
            // group_type is "video" only when sourceType is 101; any other value or null sends an
            // empty string.
            val groupType = if (sourceType == 101) ("video") else ""
            val parameters =  HashMap<String, String?>()
            parameters.apply {
                put("video_code", videoCode)
                put("group_type", groupType)
                put("source_type", sourceType?.toString())
            }
            return getData<VideoUrl>(url, parameters, Method.GET)
        } catch (e: Exception) {
           if (e is CancellationException) throw e
           return null
        }
    }
}
