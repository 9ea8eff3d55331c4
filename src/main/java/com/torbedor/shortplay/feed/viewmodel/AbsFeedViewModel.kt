package com.torbedor.shortplay.feed.viewmodel

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.torbedor.app.vod.scene.api.IVideoDataSource
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.shortplay.feed.viewmodel.repository.FeedRepository
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.utils.livedatabus.LiveDataBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A vertical feed's items, paged from [feedRepository]: the page view shows [dataSource], the
 * scene view's pull-down refreshes and pull-up loads more, and [loadMoreEvent] tells each
 * request's outcome.
 */
abstract class AbsFeedViewModel : ViewModel(), IVideoDataSource, OnRefreshListener, OnLoadMoreListener {

    abstract val feedRepository: FeedRepository

    /** The list's query for the first page ([isRefresh]) or the next one; null asks nothing. */
    abstract fun getQueryParams(isRefresh: Boolean): Map<String, String>?

    var pageSize = 10

    /** The page to ask for next, from 1; set from each answer. */
    var page = 1

    /** The cursor to ask for next, from 0; set from each answer. */
    var cursor = 0L

    /** The author whose works the feed lists. */
    var authorCode = ""

    override val dataSource = MutableLiveData<List<VodItem>>()

    @JvmName("dataSourceLiveData")
    fun getDataSource(): MutableLiveData<List<VodItem>> = dataSource

    internal val _mLoadMoreEvent = MutableLiveData<RequestEvent>()

    val loadMoreEvent: LiveData<RequestEvent> get() = _mLoadMoreEvent

    @JvmName("loadMoreEventLiveData")
    fun getLoadMoreEvent(): LiveData<RequestEvent> = _mLoadMoreEvent

    /** The page view's adapter, for changes to one item. */
    var adapter: RecyclerView.Adapter<*>? = null

    fun setAdapter(adapter: MultiTypeAdapter?) {
        this.adapter = adapter
    }

    private var fragment: Fragment? = null

    /** The page showing the feed: refresh results wait for the video SDK while it lives. */
    fun setFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    open fun enableContinuePlay(): Boolean = false

    /** Runs [block] off the main thread, then [onSuccess] with its result or [onFailure] with its error. */
    fun <T> launch(block: suspend () -> T, onSuccess: (T) -> Unit, onFailure: (Throwable) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { block() }.onSuccess(onSuccess).onFailure(onFailure)
        }
    }

    /** Asks for the first page again. */
    open fun refresh() {
        page = 1
        cursor = 0
        request(true)
    }

    open fun loadMore() = request(false)

    override fun onRefresh(refreshLayout: RefreshLayout) = refresh()

    override fun onLoadMore(refreshLayout: RefreshLayout) = loadMore()

    /** Asks for the first ([isRefresh]) or the next page; the outcome comes as [loadMoreEvent]. */
    fun request(isRefresh: Boolean) {
        val params = getQueryParams(isRefresh) ?: return
        _mLoadMoreEvent.value = RequestEvent.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                requestLoadResult(isRefresh, feedRepository.getVideoItemsProxy(params) ?: (emptyList<VideoModel>() to 0L))
            } catch (e: Exception) {
                requestError(e, isRefresh)
            }
        }
    }

    /** Asks for a new page in place of the items after [exposedUpToPosition], which the user has not seen. */
    fun requestAndReplaceUnexposed(exposedUpToPosition: Int) {
        val params = getQueryParams(false) ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                requestAndReplaceUnexposedResult(exposedUpToPosition, feedRepository.getVideoItemsProxy(params))
            } catch (e: Exception) {
                requestAndReplaceUnexposedError(e)
            }
        }
    }

    /** The first page came: it becomes the feed once the video SDK has started. */
    open fun refreshResult(pair: Pair<List<VideoModel>?, Long>) {
        nextPage(pair.second)
        val started = LiveDataBus.get().withSticky(KEY_INIT_VOD_SDK, Boolean::class.java)
        val observer = object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (!value) return
                started.removeObserver(this)
                viewModelScope.launch { refreshResultOnEvent(pair) }
            }
        }
        fragment?.let { started.observe(it, observer) } ?: started.observeForever(observer)
    }

    /** The next page came: its items follow the feed's. */
    open fun loadMoreResult(pair: Pair<List<VideoModel>?, Long>) {
        nextPage(pair.second)
        val items = pair.first.orEmpty()
        dataSourceSync(dataSource.value.orEmpty() + items)
        loadMoreSync(RequestEvent.Success(false, items.isNotEmpty(), pair.first))
        getVideoUrl(pair.first, 0, items.size - 1, false)
    }

    private fun nextPage(next: Long) {
        page = next.toInt()
        cursor = next
    }

    /** On the main thread. */
    fun loadMoreSync(event: RequestEvent) {
        _mLoadMoreEvent.value = event
    }

    /** On the main thread. */
    open fun dataSourceSync(list: List<VodItem>) {
        dataSource.value = list
    }

    /** From any thread. */
    fun dataSourceAsync(list: List<VideoModel>) {
        dataSource.postValue(list)
    }

    /** From any thread. */
    fun appendItemsToFront(items: List<VideoModel>) {
        viewModelScope.launch(Dispatchers.Main) { dataSourceSync(items + dataSource.value.orEmpty()) }
    }

    /**
     * Fetches the play URL of the items [from]..[to] of [list] that have none ([force]: of every
     * one) and puts it into the item, whose page then plays it.
     */
    fun getVideoUrl(list: List<VideoModel>?, from: Int, to: Int, force: Boolean) {
        val items = list.orEmpty().filterIndexed { index, item -> index in from..to && (force || item.url.isEmpty()) }
        items.forEach { item ->
            launch({ feedRepository.getVideoUrl(item.vid, item.collectionInfo?.sourceType) }, { videoUrl ->
                val url = videoUrl?.url.orEmpty()
                if (url.isNotEmpty()) viewModelScope.launch(Dispatchers.Main) {
                    item.url = url
                    indexItem(item)?.let { adapter?.notifyItemChanged(it, "updateUrl") }
                }
            }, {})
        }
    }

    /** On the main thread. */
    fun removeItems(items: List<VodItem>) {
        dataSourceSync(dataSource.value.orEmpty().filterNot { it in items })
    }

    /** Takes [item] out of the feed (on the main thread). */
    fun removeItemByPosition(item: VodItem?) {
        if (item != null) removeItems(listOf(item))
    }

    /** Puts [item] after the one at [position] (on the main thread); false when there is no such item. */
    fun insertItemToNextPosition(item: VodItem, position: Int): Boolean {
        val list = dataSource.value.orEmpty().toMutableList()
        if (position !in list.indices) return false
        list.add(position + 1, item)
        dataSourceSync(list)
        return true
    }

    /** Adds [duration] (ms) to the watch time of drama [playId] in the play history. */
    fun updatePlayDurationToHistory(duration: Long, playId: String) {
        viewModelScope.launch(Dispatchers.IO) { updatePlayDurationToHistory(playId, duration) }
    }

    fun getItemsCount(): Int = dataSource.value?.size ?: 0

    fun getDataList(): List<VodItem>? = dataSource.value

    /** The position the page view starts at. */
    open fun getInitIndex(): Int = 0

    fun indexItem(item: VideoModel): Int? = dataSource.value?.indexOf(item)?.takeIf { it >= 0 }

    /** [item] takes the place of the feed's episode of the same drama (on the main thread). */
    fun updateByPlayId(item: ExternalVideoModel) {
        val list = dataSource.value.orEmpty().toMutableList()
        val index = list.indexOfFirst { (it as? VideoModel)?.collectionInfo?.playId == item.collectionInfo?.playId }
        if (index < 0 || list[index] === item) return
        list[index] = item
        dataSourceSync(list)
    }

    private companion object {
        /** Sticky: the video SDK has started (VodSdk). */
        const val KEY_INIT_VOD_SDK = "init_voc_sdk"
    }
}
