package com.torbedor.shortplay.player.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils

/**
 * The episode player's services: [goEpisodesPlay] opens [EpisodesSetPlayActivity]; the pops over a
 * feed pause it, and it plays on once no pop covers it.
 */
@Module("feed")
@Route(path = IPlayerProvider.PATH)
class FeedProviderImpl : IPlayerProvider {
    private val showingWindows = HashSet<Int>()

    override fun goEpisodesPlay(episode: Int?, playId: String, bundle: Bundle?, videoItem: VideoModel?, chainId: String?) {
        videoItem?.let { PlayProgressSync.setPendingVideoItem(it) }
        val from = ActivityStack.getInstance().topActivity ?: ContextUtils.getContext()
        val intent = Intent(from, EpisodesSetPlayActivity::class.java)
            .putExtra("episodesId", playId)
            .putExtra("VIDEO_SORT", episode ?: 1)
            .putExtra("request_id", chainId)
            .putExtra("videoInfo", bundle ?: Bundle())
        if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    /** The app has no trivia player: the drama's episode [episode] opens in the episode player. */
    override fun goTriviaPlay(episode: Int, dramaId: String, bundle: Bundle?) = goEpisodesPlay(episode, dramaId, bundle)

    /** Whether the feed has shown a first frame since the main page started: nothing in the app reads it. */
    override fun setHasPlayFirstFrame(hasPlay: Boolean) {}

    override fun addShowingWindow(type: Int) {
        showingWindows += type
    }

    override fun removeShowingWindow(type: Int) {
        showingWindows -= type
    }

    override fun pausePlay() {
        topPlayer()?.pausePlay?.value = true
    }

    /** Plays on, unless a pop still covers the feed. */
    override fun resumePlay() {
        if (showingWindows.isEmpty()) topPlayer()?.resumePlay?.value = true
    }

    /** The player reads no remote config. */
    override fun onConfigRequestSuccess() {}

    private fun topPlayer(): FeedPlayerViewModel? = FeedFragmentManager.topFeedFragment?.let { FeedPlayerViewModel.getViewModel(it) }
}
