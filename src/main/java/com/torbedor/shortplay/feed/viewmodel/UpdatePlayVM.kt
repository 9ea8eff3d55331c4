package com.torbedor.shortplay.feed.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Tells the server where the user is in a drama: its play record. */
class UpdatePlayVM : ViewModel() {

    /** Episode [sort] (from 1) of drama [playId] is the one being watched. */
    fun updatePlay(playId: String, sort: Int) {
        viewModelScope.launch(Dispatchers.IO) { runCatching { reportPlayRecord(hashMapOf("play_id" to playId, "sort" to sort.toString())) } }
    }

    companion object {
        const val PLAY_RECORD_PATH = "/video/client/user/play_record"
        const val UPDATE_PLAY_RECORD_PATH = "$PLAY_RECORD_PATH/update"

        /** Posts the play record [params] (play_id, sort, ...); throws when the server refuses. */
        suspend fun reportPlayRecord(params: HashMap<String, String?>) {
            LOG.D("UpdatePlayVM", "play record $params")
            BaseRepository().getData<Any>(http().getHostPath() + UPDATE_PLAY_RECORD_PATH, params, Method.POST)
        }
    }
}
