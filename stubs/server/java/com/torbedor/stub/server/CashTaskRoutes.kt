// The stand-in for the app's server: the cash task the cash float counts down (its path is chosen
// here: the tree names none).
package com.torbedor.stub.server

fun cashTaskRoutes(data: ServerData): List<Route> = listOf(
    // the cash task as data.json has it: stages with duration_limit (s) and reward_amount (yuan)
    Route("GET", "/welfare_api/client/task/app/task/cash_task") { data.cashTask },
)
