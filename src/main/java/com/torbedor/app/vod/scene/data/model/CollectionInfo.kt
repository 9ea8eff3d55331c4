package com.torbedor.app.vod.scene.data.model

/**
 * The drama an episode belongs to. [order] is the episode's number in it, [currentCount] the
 * episodes released so far.
 */
class CollectionInfo(
    var playId: String = "",
    var playName: String? = null,
    var order: Int = 1,
    var currentCount: Int = 0,
    var sourceType: Int = 0,
    var collectionType: Int = 0,
    var cover: String? = null,
    var authorName: String? = null,
    var externalId: String? = null,
    var isCollected: Boolean = false,
) {
    /** A drama from a delivery campaign, starting at [startOrder]; shelf and desc are not kept. */
    constructor(
        name: String, playId: String, total: Int, shelf: Int, smallPic: String, startOrder: Int,
        sourceType: Int, desc: String,
    ) : this(playId = playId, playName = name, order = startOrder, currentCount = total, sourceType = sourceType, cover = smallPic)

    /** A drama from the theater's content store, at [currentEpisode]; customTotalEpisode is not kept. */
    constructor(
        title: String, id: String, totalEpisode: Int, customTotalEpisode: Int, cover: String, currentEpisode: Int,
    ) : this(playId = id, playName = title, order = currentEpisode, currentCount = totalEpisode, cover = cover)
}
