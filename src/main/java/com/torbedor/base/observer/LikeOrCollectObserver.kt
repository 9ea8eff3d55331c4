package com.torbedor.base.observer

import com.torbedor.app.vod.scene.data.model.VideoModel
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/** Tells the open pages when an episode is liked or unliked, or its drama collected or not. */
class LikeOrCollectObserver private constructor() {
    /** What changed: [likeOrCollect] 1 like, 2 collect; [handleType] 1 on, anything else off. */
    data class Event(
        val likeOrCollect: Int,
        val videoItem: VideoModel?,
        val handleType: Int
    )

    /** Post with onNext; subscribers get the events posted after they subscribe. */
    val subject: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    companion object {
        private val instance = LikeOrCollectObserver()

        @JvmStatic
        fun getInstance(): LikeOrCollectObserver = instance
    }
}
