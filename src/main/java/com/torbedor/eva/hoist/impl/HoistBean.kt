package com.torbedor.eva.hoist.impl

/**
 * The answer of /video/client/power_up/investment_info: the drama an install's ad campaign points
 * at, where the click came from, and the campaign's CPS code. Every field may be missing.
 */
class HoistBean(
    val shortPlay: ShortPlay? = null,
    val devourInfo: DevourInfo? = null,
    val collection: CollectionInfo? = null,
    val cps: String? = null
) {
    class ShortPlay(
        val id: String? = null,
        val name: String? = null,
        val cover: String? = null,
        val episode_list: List<Episode>? = null
    )

    class Episode(
        val id: String? = null,
        val order: Int? = null,
        val duration: Int? = null,
        val play_url: String? = null,
        val source_type: Int? = null,
        val clarity_720: Clarity? = null,
        val clarity_1080: Clarity? = null,
        val clarity_540: Clarity? = null
    )

    class Clarity(val play_url: String? = null)

    /** The ad click: its time and its source ("theater", "zhetian_auto", ...). */
    class DevourInfo(val clickTime: String? = null, val source: String? = null)

    class CollectionInfo(val videoInfo: VideoInfo? = null)

    class VideoInfo(val video_code: String? = null)
}
