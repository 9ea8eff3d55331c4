package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.base.utils.AppKt
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reports watch time to the server. */
class DurationReportViewModel {

    /** [trackTime] ms of episode [vid] (of drama [playId]) were watched. */
    fun report(vid: String?, trackTime: Long, playId: String?) {
        if (vid.isNullOrEmpty() || trackTime <= 0) return
        AppKt.scope().launch(Dispatchers.IO) {
            val params = hashMapOf("vid" to vid, "duration" to trackTime.toString(), "play_id" to playId)
            runCatching { BaseRepository().getDate<Any>(http().getHostPath() + WATCH_DURATION_PATH, params, Method.POST) }
                .onFailure { LOG.E("DurationReportViewModel", "report $vid: ${it.message}") }
        }
    }

    companion object {
        const val WATCH_DURATION_PATH = "/video/client/user/watch_duration"
    }
}
