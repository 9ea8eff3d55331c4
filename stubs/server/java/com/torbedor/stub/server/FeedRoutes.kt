// The stand-in for the app's server: the video feeds (recommend, episodes of a drama, an author's
// works, the visitor's collection) and the play URL of an episode.
package com.torbedor.stub.server

/** Envelope code of a recommend feed that has nothing more. */
const val NO_MORE = 1001005

/** The scene of a short-drama episode, as the app's feed pages pick its page by it. */
const val SHORT_VIDEO_SCENE = "short_video"

/**
 * A feed answers `{list: [video], next}`: the videos as the app's ExternalVideoModel reads them,
 * and the page or cursor to ask for next (0: nothing more).
 */
fun feedRoutes(data: ServerData, visitors: Visitors): List<Route> {
    /** Where each session's recommend feed has got to ("" for callers without one). */
    val feedPositions = HashMap<String, Int>()

    /** Episode [order] of [drama] as a feed video; [visitor] null when not personalised. */
    fun video(drama: Drama, order: Int, visitor: Visitor?): Map<String, Any?> {
        val episode = drama.episodes[order - 1]
        val collected = visitor?.collections?.contains(drama.id) == true
        // a locked episode comes without its play URLs
        val locked = drama.locked(order)
        return mapOf(
            "vid" to episode.id, "url" to if (locked) "" else episode.url, "duration" to episode.duration, "desc" to drama.introduce,
            "clarity" to (if (locked) emptyMap() else episode.clarity).mapValues { mapOf("play_url" to it.value, "is_show" to true) },
            "sceneId" to SHORT_VIDEO_SCENE, "juJiId" to episode.id, "juJiName" to "${drama.name} $order", "canPlay" to if (locked) 0 else 1,
            "chainId" to drama.id, "price" to drama.price, "imgUrl" to drama.cover, "isDouYinVideo" to (drama.sourceType == 2),
            "sectionTag" to mapOf("content" to drama.tags.firstOrNull()),
            "contentTag" to drama.tags.map { mapOf("tag_value" to it) },
            "videoAuthor" to mapOf("authorCode" to drama.author),
            "collect" to mapOf("status" to collected, "count" to drama.collectCount + visitors.collectors(drama.id)),
            "collectionInfo" to mapOf(
                "playId" to drama.id, "playName" to drama.name, "order" to order, "currentCount" to drama.episodes.size,
                "sourceType" to drama.sourceType, "cover" to drama.cover, "authorName" to drama.authorName, "isCollected" to collected,
            ),
        )
    }

    /** Each drama at the episode [visitor] goes on with. */
    fun videos(dramas: List<Drama>, visitor: Visitor?) =
        dramas.map { video(it, visitor?.orderIn(it) ?: 1, visitor) }

    /** The visitor, unless privacy_policy says the answer must not be personalised. */
    fun personal(call: Call) = call.visitorOrNull().takeIf { call.text("privacy_policy") == "true" }

    return listOf(
        // behavior 1 starts over, 2 goes on where this session's feed got to
        Route("GET", "/bookstore/short_play/recommend/list") { call ->
            val size = call.int("size", 1)
            call.text("mode")
            val behavior = call.int("behavior", 1).takeIf { it <= 2 } ?: throw Refused(BAD_PARAM, "bad behavior")
            val visitor = personal(call)
            val start = if (behavior == 1) 0 else feedPositions[call.session] ?: 0
            val page = data.dramas.drop(start).take(size)
            if (page.isEmpty()) throw Refused(NO_MORE, "no more")
            feedPositions[call.session] = start + page.size
            mapOf("list" to videos(page, visitor), "next" to start + page.size)
        },
        // episodes start_id..end_id (orders from 1) of one drama
        Route("GET", "/video/client/short_video/episode_list") { call ->
            val drama = known(data.drama(call.text("play_id")), "play_id")
            val first = call.int("start_id", 1)
            val last = call.int("end_id", first).coerceAtMost(drama.episodes.size)
            val visitor = personal(call)
            mapOf("list" to (first..last).map { video(drama, it, visitor) }, "next" to 0)
        },
        // the author's dramas, [size] a page, pages from 1
        Route("GET", "/video/client/media/list") { call ->
            val author = call.text("author_code")
            val page = call.int("page", 1)
            val size = call.int("size", 1)
            val works = data.dramas.filter { it.author == author }
            val list = works.drop((page - 1) * size).take(size)
            val next = if (page * size < works.size) page + 1 else 0
            mapOf("list" to videos(list, call.visitorOrNull()), "next" to next)
        },
        // the visitor's collection, latest first; cursor = how many were sent before
        Route("GET", "/video/client/social/collect_list") { call ->
            if (call.text("group_type") != "video") throw Refused(BAD_PARAM, "bad group_type")
            val cursor = call.int("cursor")
            val size = call.int("size", 1)
            val visitor = call.visitor()
            val collected = visitor.collections.mapNotNull(data::drama)
            val list = collected.drop(cursor).take(size)
            val next = if (cursor + list.size < collected.size) cursor + list.size else 0
            mapOf("list" to videos(list, visitor), "next" to next)
        },
        Route("GET", "/video/client/media/video_url") { call ->
            val (drama, order) = known(data.episode(call.text("video_code")), "video_code")
            mapOf("url" to if (drama.locked(order)) "" else drama.episodes[order - 1].url)
        },
    )
}
