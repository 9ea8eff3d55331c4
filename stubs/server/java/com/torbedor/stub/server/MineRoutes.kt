// The stand-in for the app's server: the mine module's calls (the VIP privilege, the saved cash,
// deregistration). Paths chosen here: the app's tree names none.
package com.torbedor.stub.server

fun mineRoutes(visitors: Visitors): List<Route> = listOf(
    // nothing pays here (the billing stand-in answers unpaid), so no visitor is a VIP
    Route("GET", "/usercenter/user/privilege") { call -> call.visitor(); mapOf("status" to 0) },
    Route("GET", "/welfare_api/client/user/virtual_account") { call -> mapOf("smallAccountAmount" to call.visitor().cash) },
    // the account goes: its session is unknown from now on
    Route("POST", "/usercenter/user/cancel") { call ->
        val visitor = call.visitor()
        if (call.text("user_id") != visitor.userId) throw Refused(BAD_PARAM, "not this session's user")
        visitors.remove(visitor)
        mapOf("user_id" to visitor.userId)
    },
)
