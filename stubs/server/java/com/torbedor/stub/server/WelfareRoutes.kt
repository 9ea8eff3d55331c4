// The stand-in for the app's server: welfare tasks (the welfare tab guide, small-amount cash tasks),
// claiming their gifts, and the new-user gift.
package com.torbedor.stub.server

/** Envelope code of a claim with nothing left to claim. */
const val ALREADY_CLAIMED = 99002

/** Envelope code of a claim whose next step is not done yet. */
const val NOT_DONE = 10003

fun welfareRoutes(data: ServerData): List<Route> {
    fun claimKey(task: SmallTask, step: SubTask) = "${task.id}/${step.num}"

    /** [task] as the app's SmallAmountTask, with [visitor]'s progress and claims. */
    fun smallTask(task: SmallTask, visitor: Visitor): Map<String, Any?> {
        val steps = task.subTasks.map { step ->
            val done = visitor.watchedCount() >= step.num
            val rewarded = claimKey(task, step) in visitor.claimed
            mapOf(
                "num" to step.num, "done_status" to if (done) "done" else "un_done",
                "reward_status" to when { rewarded -> "rewarded"; done -> "un_reward"; else -> "un_done" },
                "reward_amount" to if (step.giftType == "cash") step.amount else 0,
                "gift_info" to listOf(mapOf("type" to step.giftType, "amount" to step.amount)),
            )
        }
        val allDone = steps.all { it["done_status"] == "done" }
        return mapOf(
            "id" to task.id, "act_id" to task.actId, "type" to task.type, "sub_type" to task.subType,
            "title" to task.title, "sub_title" to task.subTitle, "interval_time" to task.intervalTime,
            "status" to if (allDone) "finished" else "un_finished",
            "reward_status" to if (steps.all { it["reward_status"] == "rewarded" }) "rewarded" else "un_reward",
            "sub_task_list" to steps,
        )
    }

    return listOf(
        // act ids (comma-separated) to their task lists; unknown ones are left out
        Route("GET", "/welfare_api/client/task/app/task/list/by_act_ids") { call ->
            call.text("act_ids").split(',').mapNotNull { id -> data.guides[id]?.let { id to it } }.toMap()
        },
        Route("GET", "/welfare_api/client/task/app/task/list/by_types") { call ->
            val types = call.text("types").split(',')
            val visitor = call.visitor()
            data.smallTasks.filter { it.type in types }.map { smallTask(it, visitor) }
        },
        // claims the task's first done step not yet claimed; cash and gold go to the visitor's balances
        Route("POST", "/welfare_api/client/task/app/task/draw_gift") { call ->
            val task = known(data.smallTasks.firstOrNull { it.id == call.text("task_id") && it.actId == call.text("act_id") }, "task")
            val visitor = call.visitor()
            val step = task.subTasks.firstOrNull { claimKey(task, it) !in visitor.claimed }
                ?: throw Refused(ALREADY_CLAIMED, "already claimed")
            if (visitor.watchedCount() < step.num) throw Refused(NOT_DONE, "not done yet")
            visitor.claimed += claimKey(task, step)
            val cash = step.giftType == "cash"
            if (cash) visitor.cash += step.amount else visitor.gold += step.amount
            val rmb = if (cash) step.amount / 100.0 else 0.0
            val gift = mapOf("gift_type" to step.giftType, "amount" to step.amount, "rmb" to rmb, "cash_balance" to visitor.cash)
            mapOf("gift_info" to listOf(gift))
        },
        // the app's NewUserTaskVm: a path of our choosing, the tree names none
        Route("GET", "/welfare_api/client/task/app/new_user_task/info") { call ->
            call.visitor()
            data.newUserTask
        },
    )
}
