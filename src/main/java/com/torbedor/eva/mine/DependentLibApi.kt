/*
 * Opens the episode player through IPlayerProvider, passing the origin page and the resume
 * progress in a Bundle keyed by the private constants below. The first overload does nothing when
 * no provider is available, always sends from-page 1 and omits progress when it is null. The
 * second overload goes through playerProvider(), always writes the progress (default 0) and can
 * also pass a VideoModel.
 */
package com.torbedor.eva.mine

import android.os.Bundle
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.router.playerProvider

object DependentLibApi {


    /**
     * 调用短剧sdk
     * @param collectionId 短剧id
     * @param videoProgress 播放进度
     */
    fun openTheaterPlayer(collectionId: String, videoShort: Int? = null, videoProgress: Long? = null) {

        IPlayerProvider.insOrNull()?.let { iPlayerProvider ->

            val bundle = Bundle()
            bundle.putInt(FROM_PAGE, 1)
            // When no progress is given, the key is left absent rather than written as 0, unlike
            // the overload below.
            videoProgress?.let {
                bundle.putLong(FEED_NOW_VIDEO_PROGRESS, it)//进度
            }
            iPlayerProvider.goEpisodesPlay(videoShort, collectionId, bundle, null)
        }
    }


    /**
     * 进入单页短剧
     * @param collectionId 短剧id
     * @param videoProgress 播放进度
     */
    fun openTheaterPlayer(collectionId: String, fromPage: Int, videoShort: Int? = null, videoProgress: Long = 0, videoItem: VideoModel? = null) {
        val bundle = Bundle()
        bundle.putInt(FROM_PAGE, fromPage)
        bundle.putLong(FEED_NOW_VIDEO_PROGRESS, videoProgress)//进度
        playerProvider().goEpisodesPlay(videoShort, collectionId, bundle, videoItem)
    }


    private const val FEED_VIDEO_INFO_DATA = "feed_video_info_data"
    private const val FEED_NOW_VIDEO_DATA = "feed_now_video_data"
    private const val FEED_NOW_VIDEO_PROGRESS = "feed_now_video_progress"
    /**
     * Only FEED_NOW_VIDEO_PROGRESS and FROM_PAGE are written by the methods in this object.
     */
    private const val FROM_PAGE = "from_page"//用来标记当前是哪个页面
}
