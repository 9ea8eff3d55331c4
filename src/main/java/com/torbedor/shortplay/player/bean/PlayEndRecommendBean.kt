package com.torbedor.shortplay.player.bean

import com.torbedor.app.vod.scene.api.VodItem
import java.util.UUID

/**
 * Dramas recommended at the end of a drama or when leaving the player; at a drama's end it is the
 * feed's last page.
 */
class PlayEndRecommendBean(
    val list: List<RecommendBean>? = null,
    val data: Data? = null,
) : VodItem {
    override val uuid: String = UUID.randomUUID().toString()

    class RecommendBean(val id: String? = null, val name: String? = null, val chainId: String? = null, val coverUrl: String? = null)

    /** [historyData]: the drama the user watched last, to go on with; [page] and [from_page] for tracking. */
    class Data(val historyData: HistoryData? = null, var page: String? = null, var from_page: String? = null)

    class HistoryData(val playId: String? = null)
}
