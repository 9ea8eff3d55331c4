// The stand-in for the app's server: the player's incentive tasks (coin circles, the red envelope,
// the ad-free task, gold eggs, reward ad tasks) and the user's cash, with each visitor's claims.
// Their paths are chosen here: the tree names none.
package com.torbedor.stub.server

private const val TASK = "/welfare_api/client/task/app/task"

/**
 * Every route here asks `call.visitor()`, so a call without a known session is refused with
 * NO_VISITOR; claims change that visitor's gold and claim state, and nothing else on the server.
 */
fun incentiveRoutes(data: ServerData): List<Route> {
    // A circle's status depends only on the seconds passed in, and its reward status only on the
    // visitor's claims; with 45 seconds, a 30 s circle is finished and a 60 s one is not.
    fun circles(visitor: Visitor, seconds: Int) = data.videoTask.circles.map {
        mapOf(
            "id" to it.id, "title" to "${it.durationLimit}s", "duration_limit" to it.durationLimit, "reward_amount" to it.coins,
            "status" to if (seconds >= it.durationLimit) "finished" else "un_finished",
            "reward_status" to if (it.id in visitor.rewardedCircles) "rewarded" else "un_reward",
        )
    }

    // Eggs in the data less those opened, never below zero: 5 eggs with 7 opened gives 0. No gold
    // task gives 0.
    fun eggsLeft(visitor: Visitor) = ((data.goldTask?.eggs ?: 0) - visitor.eggsOpened).coerceAtLeast(0)

    return listOf(
        // the coin circles, done by the watch seconds of the day the app reports
        Route("GET", "$TASK/video_task") { call ->
            val task = data.videoTask
            mapOf("id" to task.id, "act_id" to task.actId, "title" to task.title, "type" to "video_task",
                "sub_task_list" to circles(call.visitor(), call.int("duration")))
        },
        Route("POST", "$TASK/video_task/draw") { call ->
            val circle = known(data.videoTask.circles.firstOrNull { it.id == call.text("task_id") }, "task_id")
            val visitor = call.visitor()
            // The claimed check comes first, so a claimed circle gets ALREADY_CLAIMED even when
            // the duration is too short.
            if (circle.id in visitor.rewardedCircles) throw Refused(ALREADY_CLAIMED, "already claimed")
            // The duration is the one the request sends, not watch time the server keeps.
            if (call.int("duration") < circle.durationLimit) throw Refused(NOT_DONE, "not done yet")
            // Changes happen only after both checks pass, so a refused draw leaves the visitor as
            // it was.
            visitor.rewardedCircles += circle.id
            visitor.gold += circle.coins
            mapOf("amount" to circle.coins)
        },
        Route("GET", "$TASK/player_tasks") { call ->
            val visitor = call.visitor()
            // Null when the data has no red envelope, so the body then carries a null
            // `red_envelope`.
            val red = data.redEnvelope?.let {
                mapOf("id" to it.id, "act_id" to it.actId, "title" to it.title, "type" to "red_envelope",
                    "sub_task_list" to listOf(mapOf("id" to it.id, "reward_amount" to it.coins, "view_video_limit" to it.adCount,
                        "reward_status" to if (visitor.redEnvelopeClaimed) "rewarded" else "un_reward")))
            }
            mapOf("red_envelope" to red, "no_ad" to data.noAdTask)
        },
        Route("POST", "$TASK/red_envelope/draw") { call ->
            val red = known(data.redEnvelope?.takeIf { it.id == call.text("task_id") && it.actId == call.text("act_id") }, "task")
            // An absent envelope, or a wrong id or act_id, is refused as an unknown task before
            // the session is checked.
            val visitor = call.visitor()
            if (visitor.redEnvelopeClaimed) throw Refused(ALREADY_CLAIMED, "already claimed")
            visitor.redEnvelopeClaimed = true
            visitor.gold += red.coins
            mapOf("amount" to red.coins)
        },
        Route("GET", "$TASK/gold_task") { call ->
            val gold = data.goldTask
            val left = eggsLeft(call.visitor())
            mapOf("hasTask" to (left > 0), "goldFloatRemainder" to left, "coinTotal" to (gold?.coinTotal ?: 0),
                "duration" to (gold?.duration ?: 0), "amount" to (gold?.coins ?: 0),
                "actionId" to gold?.actionId, "taskId" to gold?.taskId, "subTaskId" to gold?.subTaskId)
        },
        // opens the next egg (the app counts its watch seconds)
        Route("POST", "$TASK/gold_task/draw") { call ->
            val gold = known(data.goldTask?.takeIf { it.taskId == call.text("task_id") }, "task_id")
            val visitor = call.visitor()
            if (eggsLeft(visitor) == 0) throw Refused(ALREADY_CLAIMED, "no egg left")
            // The remainder is counted after this egg: with 3 eggs and 2 opened, this draw answers
            // 0 and the next is refused.
            visitor.eggsOpened++
            visitor.gold += gold.coins
            mapOf("amount" to gold.coins, "remainder" to eggsLeft(visitor))
        },
        Route("GET", "$TASK/ad_tasks") { call ->
            call.visitor()
            // The same list for every visitor; the call above only requires a known session.
            data.adTasks
        },
        Route("GET", "/welfare_api/client/user/cash") { call ->
            mapOf("withdraw_level" to data.withdrawLevel, "cash_balance" to call.visitor().cash)
        },
    )
}
