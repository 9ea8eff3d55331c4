// The stand-in for the app's server: ad-delivery attribution (the drama an install's ad campaign
// points at).
package com.torbedor.stub.server

/**
 * The campaign of the caller's channel (`short_play_id` when sent, else the common `p2`) as the
 * app's HoistBean; an empty body when no campaign brought that channel.
 */
fun deliveryRoutes(data: ServerData): List<Route> = listOf(
    Route("GET", "/video/client/power_up/investment_info") { call ->
        val channel = call.params["short_play_id"] ?: call.params["p2"]
        val delivery = data.deliveries.firstOrNull { it.channel == channel }
        val drama = data.drama(delivery?.play)
        if (delivery == null || drama == null) return@Route emptyMap<String, Any>()
        val episodes = drama.episodes.mapIndexed { index, episode ->
            mapOf(
                "id" to episode.id, "order" to index + 1, "duration" to episode.duration, "play_url" to episode.url,
                "source_type" to drama.sourceType, "clarity_720" to mapOf("play_url" to episode.url),
            )
        }
        mapOf(
            "devourInfo" to mapOf("source" to delivery.source, "clickTime" to delivery.clickTime),
            "collection" to mapOf("videoInfo" to mapOf("video_code" to drama.id)),
            "shortPlay" to mapOf("id" to drama.id, "name" to drama.name, "cover" to drama.cover, "episode_list" to episodes),
            "cps" to delivery.cps,
        )
    },
)
