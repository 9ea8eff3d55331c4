package com.torbedor.shortplay.player.player

import androidx.viewpager2.widget.ViewPager2
import com.drakeet.multitype.MultiTypeAdapter
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel

/** Fetches the play URLs of the selected page and the [AHEAD] after it, so a swipe finds them ready. */
class UrlLoadStrategy(private val feed: AbsFeedViewModel) {
    fun onPageSelected(vp: ViewPager2?, pos: Int) {
        val items = (vp?.adapter as? MultiTypeAdapter)?.items.orEmpty()
        val videos = items.drop(pos).take(AHEAD + 1).filterIsInstance<VideoModel>()
        feed.getVideoUrl(videos, 0, videos.size - 1, false)
    }

    private companion object {
        const val AHEAD = 2
    }
}
