package com.torbedor.shortplay.feed.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.view.block.BlockManager
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A feed page's player state shared by its pages: pause and resume requests, seek-bar drags, and
 * the follow, like and collect changes made while it shows (keyed by author, "playId_order" and
 * drama), which win over what the items say.
 */
class FeedPlayerViewModel : ViewModel() {
    val pausePlay = MutableLiveData<Boolean>()
    val resumePlay = MutableLiveData<Boolean>()
    val seekbarDrag = MutableLiveData<Boolean>()
    val followChangeMap = mutableMapOf<String?, Boolean>()
    val likeChangeMap = mutableMapOf<String, Boolean>()
    val collectChangeMap = mutableMapOf<String?, Boolean>()

    /**
     * Collects drama [playId] (of author [authorCode]; [source] goes with the request when given):
     * once the server has it, the change is kept and the page of [vhManager] hears `collect_add`.
     */
    fun collect(authorCode: String?, playId: String?, source: Any? = null, vhManager: BlockManager? = null) {
        if (playId.isNullOrEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { postCollect(playId, authorCode, source) }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        collectChangeMap[playId] = true
                        vhManager?.putData("collect_add", playId)
                    }
                }
                .onFailure { LOG.E(TAG, "collect $playId: ${it.message}") }
        }
    }

    companion object {
        private const val TAG = "FeedPlayerViewModel"
        const val COLLECT_PATH = "/video/client/social/collect"

        /** Tells the server the user collects drama [playId]; throws when it refuses. */
        suspend fun postCollect(playId: String, authorCode: String?, source: Any?) {
            val params = hashMapOf("play_id" to playId, "type" to "1", "author_code" to authorCode, "source" to source?.toString())
            BaseRepository().getDate<Any>(http().getHostPath() + COLLECT_PATH, params, Method.POST)
        }

        /** The one of page [f]. */
        fun getViewModel(f: Fragment): FeedPlayerViewModel? = ViewModelProvider(f)[FeedPlayerViewModel::class.java]
    }
}
