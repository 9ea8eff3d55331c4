// The stand-in for the app's server: the visitors it registered and what it keeps for each, in
// memory for the life of one server instance.
package com.torbedor.stub.server

import java.util.UUID

class Visitor(val userId: String, val sessionId: String, val usr: String, val createTime: Long) {
    val userName: String get() = "v$userId"

    /** Collected drama ids, the latest first. */
    val collections = ArrayList<String>()

    /** Drama ids the visitor wished for. */
    val wishes = LinkedHashSet<String>()

    /** Watch history: drama id to the last episode order watched, in watch order. */
    val watched = LinkedHashMap<String, Int>()

    var gold = 0

    /** Cash in fen. */
    var cash = 0

    /** Claimed small-amount steps, as "<task id>/<num>". */
    val claimed = HashSet<String>()

    /** Rewarded coin circles of the video task, the red envelope claimed, gold eggs opened. */
    val rewardedCircles = HashSet<String>()
    var redEnvelopeClaimed = false
    var eggsOpened = 0

    /** Episodes watched over all dramas. */
    fun watchedCount(): Int = watched.values.sum()

    /** The episode to go on with in [drama]: the last one watched, else the first. */
    fun orderIn(drama: Drama): Int = watched[drama.id]?.coerceIn(1, drama.episodes.size) ?: 1
}

class Visitors {
    private val bySession = HashMap<String, Visitor>()
    private var nextId = 1001

    fun register(): Visitor {
        val visitor = Visitor((nextId++).toString(), token(), token(), System.currentTimeMillis())
        bySession[visitor.sessionId] = visitor
        return visitor
    }

    fun bySession(session: String?): Visitor? = session?.let { bySession[it] }

    fun remove(visitor: Visitor) {
        bySession.remove(visitor.sessionId)
    }

    /** How many visitors have collected [dramaId]. */
    fun collectors(dramaId: String): Int = bySession.values.count { dramaId in it.collections }

    private fun token(): String = UUID.randomUUID().toString().replace("-", "")
}
