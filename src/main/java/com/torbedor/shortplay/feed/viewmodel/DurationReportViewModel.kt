package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.base.utils.AppKt
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reports watch time to the server. */
class DurationReportViewModel {

    /** [trackTime] ms of episode [vid] (of drama [playId]) were watched. */
    fun report(vid: String?, trackTime: Long, playId: String?) {
        if (vid.isNullOrEmpty() || trackTime <= 0) return
        AppKt.scope().launch(Dispatchers.IO) {
            val params = hashMapOf("vid" to vid, "duration" to trackTime.toString(), "play_id" to playId)
            runCatching { BaseRepository().getData<Any>(http().getHostPath() + WATCH_DURATION_PATH, params, Method.POST) }
                .onFailure { LOG.E("DurationReportViewModel", "report $vid: ${it.message}") }
        }
    }

    /** Asks the server for the user's watch time; [callback] hears it on the main thread. */
    fun getUserReadTime(callback: SubscriberWrapper<UserInfo>) {
        AppKt.scope().launch(Dispatchers.IO) {
            val result = runCatching { BaseRepository().getData<UserInfo>(http().getHostPath() + READ_TIME_PATH, hashMapOf(), Method.GET) }
            withContext(Dispatchers.Main) {
                result.onSuccess { callback.onSuccess(it) }.onFailure { callback.onError(it) }
            }
        }
    }

    companion object {
        const val WATCH_DURATION_PATH = "/video/client/user/watch_duration"
        const val READ_TIME_PATH = "/video/client/user/read_time"
    }
}

/** A request's callback: [onSuccess] with its answer, else [onError]. */
abstract class SubscriberWrapper<T> {
    abstract fun onSuccess(t: T?)

    open fun onError(e: Throwable) {
        LOG.E("SubscriberWrapper", "request failed: ${e.message}")
    }
}

/** The user's watch time as the server has counted it, ms. */
class UserInfo(val total: Long = 0)
