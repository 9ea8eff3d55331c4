// The stand-in for the app's server: visitor registration, the signed user, the simple user, the
// remote configuration and the power-up configuration.
package com.torbedor.stub.server

/** Path of the simple user (the app's URL.URL_PATH_GET_SIMPLE_USER). */
const val SIMPLE_USER_PATH = "/usercenter/user/simple_info"

fun userRoutes(data: ServerData, visitors: Visitors): List<Route> = listOf(
    // a known session gets its own visitor back, anything else a new one
    Route("GET", "/usercenter/visitor/register") { call ->
        val visitor = call.visitorOrNull() ?: visitors.register()
        mapOf("user_name" to visitor.userName, "user_id" to visitor.userId, "session_id" to visitor.sessionId, "usr" to visitor.usr)
    },
    Route("GET", "/welfare_api/client/user/sign") { call -> mapOf("sign_res" to call.visitor().usr) },
    Route("GET", SIMPLE_USER_PATH) { call ->
        val visitor = call.visitor()
        mapOf("user_id" to visitor.userId, "user_name" to visitor.userName, "createTime" to visitor.createTime.toString())
    },
    Route("GET", "/video/client/app/config") { data.config },
    // the scene's configuration, plus the caller's group in each experiment it names
    Route("GET", "/video/client/init_config/power_up") { call ->
        val scene = known(data.scenes[call.text("scene_code")], "scene_code")
        val body = scene.deepCopy()
        fun group(key: String) = data.experiments[call.params[key]]?.let { it[Math.floorMod(call.session.hashCode(), it.size)] }.orEmpty()
        if ("short_video_key" in call.params) body.addProperty("short_video_result", group("short_video_key"))
        if ("key_behavior_key" in call.params) body.addProperty("key_behavior_result", group("key_behavior_key"))
        body
    },
)
