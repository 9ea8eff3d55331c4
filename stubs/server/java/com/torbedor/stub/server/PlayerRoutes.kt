// The stand-in for the app's server: the episode player's calls (play record, watch time, the
// recommendations at a drama's end or exit) and collecting a drama. Paths chosen here: the app's
// tree names none.
package com.torbedor.stub.server

/** Dramas a recommendation offers. */
private const val RECOMMENDED = 3

fun playerRoutes(data: ServerData, visitors: Visitors): List<Route> {
    /** Each session's watch time reported, ms. */
    val watchTime = HashMap<String, Long>()

    return listOf(
        // the episode the visitor got to in a drama (sort 0: never played)
        Route("GET", "/video/client/user/play_record") { call ->
            val drama = known(data.drama(call.text("play_id")), "play_id")
            mapOf("play_id" to drama.id, "sort" to (call.visitor().watched[drama.id] ?: 0))
        },
        Route("POST", "/video/client/user/play_record/update") { call ->
            val drama = known(data.drama(call.text("play_id")), "play_id")
            val sort = call.int("sort", 1).coerceAtMost(drama.episodes.size)
            val visitor = call.visitor()
            // the latest drama goes last, as the watch history is in watch order
            visitor.watched.remove(drama.id)
            visitor.watched[drama.id] = sort
            mapOf("play_id" to drama.id, "sort" to sort)
        },
        // watch time in ms, added up per session; the answer is the total
        Route("POST", "/video/client/user/watch_duration") { call ->
            known(data.episode(call.text("vid")), "vid")
            val total = (watchTime[call.session] ?: 0L) + call.int("duration")
            watchTime[call.session] = total
            mapOf("total" to total)
        },
        Route("GET", "/video/client/user/read_time") { call -> mapOf("total" to (watchTime[call.session] ?: 0L)) },
        // other dramas to go on with (scene "end" or "exit"), and the latest other one the visitor watched
        Route("GET", "/video/client/recommend/play_end") { call ->
            val drama = known(data.drama(call.text("play_id")), "play_id")
            if (call.text("scene") !in setOf("end", "exit")) throw Refused(BAD_PARAM, "bad scene")
            val others = data.dramas.filter { it.id != drama.id }
            val history = call.visitorOrNull()?.watched?.keys?.lastOrNull { it != drama.id }
            mapOf(
                "list" to others.take(RECOMMENDED).map { mapOf("id" to it.id, "name" to it.name, "chainId" to "rec-${it.id}", "coverUrl" to it.cover) },
                "data" to mapOf("historyData" to history?.let { mapOf("playId" to it) }),
            )
        },
        // type 1 collects the drama (it goes first in the collection), 2 takes it out
        Route("POST", "/video/client/social/collect") { call ->
            val drama = known(data.drama(call.text("play_id")), "play_id")
            val collections = call.visitor().collections
            collections.remove(drama.id)
            when (call.int("type", 1)) {
                1 -> collections.add(0, drama.id)
                2 -> {}
                else -> throw Refused(BAD_PARAM, "bad type")
            }
            mapOf("play_id" to drama.id, "count" to drama.collectCount + visitors.collectors(drama.id))
        },
    )
}
