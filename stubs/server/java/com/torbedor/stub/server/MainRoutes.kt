// The stand-in for the app's server: the main module's A/B experiments.
package com.torbedor.stub.server

/**
 * The caller's group in each experiment it asks for (`ab_keys` and `ab_ids`, comma-separated) that
 * the data has: one of the experiment's groups, picked by the session so it stays the same.
 */
fun mainRoutes(data: ServerData): List<Route> = listOf(
    Route("GET", "/video/client/ab/config") { call ->
        val asked = (call.params["ab_keys"].orEmpty() + "," + call.params["ab_ids"].orEmpty()).split(',')
        asked.mapNotNull { key -> data.abConfig[key]?.let { key to it[Math.floorMod(call.session.hashCode(), it.size)] } }.toMap()
    },
)
