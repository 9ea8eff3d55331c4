package com.torbedor.base.router

import android.os.Bundle
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull

/**
 * The episode player: opens a drama at an episode and lets pops pause the feed under them.
 */
interface IPlayerProvider : IProvider {

    /** The feed an episode player was opened from. */
    enum class EpisodesFromPage { THEATER_FEED, RECOMMENDED_FEED }

    /** Opens drama [playId] at [episode] (null: where the player decides); [videoItem] is the feed item it continues. */
    fun goEpisodesPlay(
        episode: Int?,
        playId: String,
        bundle: Bundle? = null,
        videoItem: VideoModel? = null,
        chainId: String? = null
    )

    /** Opens the preview (trivia) player of drama [dramaId] at [episode]. */
    fun goTriviaPlay(episode: Int, dramaId: String, bundle: Bundle?)

    fun setHasPlayFirstFrame(hasPlay: Boolean)

    /** A pop of [type] (a [com.torbedor.base.bean.VideoWindowType]) now covers the player. */
    fun addShowingWindow(type: Int)

    fun removeShowingWindow(type: Int)

    fun pausePlay()

    fun resumePlay()

    /** The remote config has been fetched. */
    fun onConfigRequestSuccess()

    companion object {
        const val PATH = "/main/feed/feed/FeedProviderImpl"

        @JvmStatic
        fun insOrNull(): IPlayerProvider? = IPlayerProvider::class.insOrNull(PATH)
    }
}

/** The registered player; throws IllegalStateException when there is none. */
fun playerProvider(): IPlayerProvider =
    IPlayerProvider.insOrNull() ?: throw IllegalStateException("no IPlayerProvider at ${IPlayerProvider.PATH}")
