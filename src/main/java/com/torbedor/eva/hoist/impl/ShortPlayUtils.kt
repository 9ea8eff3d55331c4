package com.torbedor.eva.hoist.impl

import android.os.Bundle
import com.torbedor.base.router.playerProvider

/** Key of the last drama the delivery opened in the player. */
const val SP_SHOP_LAST_OPEN_VIDEO_ID = "SP_SHOP_LAST_OPEN_VIDEO_ID"

/** Opens a delivered drama in the episode player as a delivery (toufang) entrance. */
object ShortPlayUtils {

    /** Drama [playId] at [episode], with the player's "videoInfo" extras in [videoInfo]. */
    class EntranceVideoData(val playId: String, val episode: Int?, val videoInfo: Bundle)

    /** The player reads EXTRA_TOUFANG, EXTRA_PLAYID and the click time from the extras. */
    fun hoistToEntranceVideoData(bean: HoistBean): EntranceVideoData {
        val playId = bean.shortPlay?.id ?: bean.collection?.videoInfo?.video_code ?: ""
        val first = bean.shortPlay?.episode_list?.firstOrNull()
        val videoInfo = Bundle().apply {
            putString("EXTRA_TOUFANG", "toufang")
            putString("EXTRA_PLAYID", playId)
            putString("EXTRA_TOUFANGCLICKTIME", bean.devourInfo?.clickTime ?: "")
            putInt("source_type", first?.source_type ?: 0)
        }
        return EntranceVideoData(playId, first?.order, videoInfo)
    }

    /** Throws IllegalStateException when no player is registered. */
    fun openShortDramaPage(data: EntranceVideoData) {
        playerProvider().goEpisodesPlay(data.episode, data.playId, data.videoInfo)
    }
}
