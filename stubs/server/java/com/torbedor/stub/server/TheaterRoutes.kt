// The stand-in for the app's server: the theater tab (its channels, their boards of dramas) and the
// visitor's wish list.
package com.torbedor.stub.server

/** Boards on one page of a channel. */
private const val BOARDS_PER_PAGE = 2

fun theaterRoutes(data: ServerData, visitors: Visitors): List<Route> {
    /** [drama] as the theater's CusLocalShortPlay, with [visitor]'s collection and progress. */
    fun shortPlay(drama: Drama, visitor: Visitor?): Map<String, Any?> = mapOf(
        "id" to drama.id.toLong(), "shortPlayName" to drama.name, "introduce" to drama.introduce,
        "coverUrl" to drama.cover, "currentCount" to drama.episodes.size, "targetCount" to drama.episodes.size,
        "completeStatus" to if (drama.complete) 1 else 0, "firstChapterUrl" to drama.episodes.firstOrNull()?.url,
        "collectCount" to drama.collectCount + visitors.collectors(drama.id), "favorCount" to drama.favorCount,
        "collected" to (visitor?.collections?.contains(drama.id) == true),
        "contentTag" to drama.tags.map { mapOf("tag" to it) },
        "readProgressEpisode" to visitor?.watched?.get(drama.id)?.let { mapOf("episodeOrder" to it) },
    )

    fun board(section: Section, visitor: Visitor?): Map<String, Any?> = mapOf(
        "id" to section.id, "resourceType" to "short_play", "componentType" to section.componentType,
        "title" to section.title, "shortPlayerList" to section.plays.mapNotNull(data::drama).map { shortPlay(it, visitor) },
    )

    return listOf(
        // a page of the channel's boards (only board `id` when given); banners come with page 1
        Route("GET", "/bookstore/local/visual/channel/list") { call ->
            val channel = known(data.channels.firstOrNull { it.key == call.text("channelKey") }, "channelKey")
            val page = call.int("pageNumber", 1)
            val boardId = call.params["id"].orEmpty()
            val boards = channel.sections.filter { boardId.isEmpty() || it.id == boardId }
            if (boards.isEmpty()) throw Refused(BAD_PARAM, "unknown id")
            val start = (page - 1) * BOARDS_PER_PAGE
            val list = boards.drop(start).take(BOARDS_PER_PAGE)
            val visitor = call.visitorOrNull()
            mapOf(
                "list" to list.map { board(it, visitor) },
                "page_info" to mapOf("curPage" to page, "startCursor" to start, "curCursor" to start + list.size),
                "banner_list" to if (page == 1 && channel.banners.isNotEmpty()) {
                    listOf(board(Section("banner", "ad_banner_shorttv", channel.title, channel.banners), visitor))
                } else {
                    emptyList()
                },
            )
        },
        Route("GET", "/video/client/social/wishlist/list") { call ->
            val visitor = call.visitor()
            mapOf("list" to (data.wishes + visitor.wishes).distinct().mapNotNull(data::drama).map { shortPlay(it, visitor) })
        },
    )
}
