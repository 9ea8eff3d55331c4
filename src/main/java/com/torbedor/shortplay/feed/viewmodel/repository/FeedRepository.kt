package com.torbedor.shortplay.feed.viewmodel.repository

import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VideoUrl

/**
 * The videos of one feed list at [path] on the app's server. With [enableContinuePlay] an episode
 * the user has watched part of resumes where the user left it.
 */
class FeedRepository(private val path: String, private val enableContinuePlay: Boolean = false) : BaseRepository() {

    /** A page of a feed: its videos and the page or cursor to ask for next (0: nothing more). */
    class FeedPage(val list: List<ExternalVideoModel>? = null, val next: Long = 0)

    /** A page of the list for [params]: its videos and the next page or cursor. */
    suspend fun getVideoItemsProxy(params: Map<String, String>): Pair<List<VideoModel>?, Long>? {
        val page = getData<FeedPage>(http().getHostPath() + path, HashMap(params), Method.GET) ?: return null
        val videos = page.list.orEmpty()
        if (enableContinuePlay) {
            videos.filter { it.watchProgress > 0 }.forEach {
                it.needSeek = true
                it.seekTo = it.watchProgress
            }
        }
        return videos to page.next
    }

    /** The play URL of episode [vid]; null when it can't be had. */
    suspend fun getVideoUrl(vid: String, sourceType: Int?): VideoUrl? = VideoUrlRepository().getVideoUrl(vid, sourceType)

    /** The first video the list gives for [params]: one episode of a drama. */
    suspend fun getEpisodesVideoItem(params: HashMap<String, String>): VideoModel? =
        getVideoItemsProxy(params)?.first?.firstOrNull()
}
