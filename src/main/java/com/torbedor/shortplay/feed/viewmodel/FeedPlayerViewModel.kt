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
     * once the server has it, the change is kept; the page of [vhManager] hears `collect_add`, true
     * when the server took it.
     */
    fun collect(authorCode: String?, playId: String?, source: Any? = null, vhManager: BlockManager? = null) =
        changeCollect(playId, true, vhManager) { postCollect(it, authorCode, source) }

    /** Takes drama [playId] out of the collection; the page of [vhManager] hears `collect_remove`. */
    fun cancelCollect(playId: String?, vhManager: BlockManager? = null) =
        changeCollect(playId, false, vhManager) { postCollect(it, null, null, "2") }

    private fun changeCollect(playId: String?, collected: Boolean, vhManager: BlockManager?, request: suspend (String) -> Unit) {
        if (playId.isNullOrEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { request(playId) }.onFailure { LOG.E(TAG, "collect $playId $collected: ${it.message}") }
            withContext(Dispatchers.Main) {
                if (result.isSuccess) collectChangeMap[playId] = collected
                vhManager?.putData(if (collected) "collect_add" else "collect_remove", result.isSuccess)
            }
        }
    }

    companion object {
        private const val TAG = "FeedPlayerViewModel"
        const val COLLECT_PATH = "/video/client/social/collect"

        /** Tells the server the user collects drama [playId] (type "2": no longer); throws when it refuses. */
        suspend fun postCollect(playId: String, authorCode: String?, source: Any?, type: String = "1") {
            val params = hashMapOf("play_id" to playId, "type" to type, "author_code" to authorCode, "source" to source?.toString())
            BaseRepository().getData<Any>(http().getHostPath() + COLLECT_PATH, params, Method.POST)
        }

        /** The one of page [fragment]. */
        fun getViewModel(fragment: Fragment): FeedPlayerViewModel? = ViewModelProvider(fragment)[FeedPlayerViewModel::class.java]
    }
}
