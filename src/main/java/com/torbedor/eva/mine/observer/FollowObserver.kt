package com.torbedor.eva.mine.observer

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** Tells the open pages when an author is followed or unfollowed. */
class FollowObserver private constructor() {
    /** [follow_status] 2: followed. */
    data class Event(val author_code: String?, val follow_status: Int)

    /** Post with onNext; subscribers get the events posted after they subscribe. */
    val subject: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    companion object {
        private val instance = FollowObserver()

        @JvmStatic
        fun getInstance(): FollowObserver = instance
    }
}
