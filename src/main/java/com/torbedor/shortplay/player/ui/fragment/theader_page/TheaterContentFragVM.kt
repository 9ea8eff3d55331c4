/*
 * Loads a paged list of theater content for one channel through TheaterContentGroupFragRepo,
 * publishes it in theaterList, and loads a wish list into its own LiveData. Callers set channel,
 * and optionally horListBoardId, typeAry and isHorListItem, before fetching; without a channel
 * each fetch only reports failure. Replacing loads (FirstLoad, Empty, Error, Smart) overwrite the
 * stored list, while LoadMore and fetchAndReplaceUnexposed build the next request from the stored
 * page info and merge the result into it. Successful replacing loads bump a refresh counter that
 * putRefreshStatics later copies into a JSON payload.
 */
package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.resource.R
import com.torbedor.shortplay.player.bean.WishListBean
import com.torbedor.shortplay.player.bean.content.CusChannelItemModel
import com.torbedor.shortplay.player.bean.content.CusContentStore
import com.torbedor.shortplay.player.bean.content.CusLocalShortPlay
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest

import org.json.JSONObject

class TheaterContentFragVM : ViewModel() {

    internal val TAG = "TheaterContentFragVM"

    private val repo = TheaterContentGroupFragRepo()

    var channel: CusChannelItemModel? = null
    var horListBoardId: String? = null

    // 热播榜单
    var horListTitleStr: String? = null
    var topLabelName: String? = null
    var isHorListItem: Boolean = false
    var trackWithTopTab2: Boolean = true
    var backgroundType: String? = null

    /**
     * First page number; a LoadMore with no stored page info therefore asks for page 2.
     */
    private val defPageIndex = 1

    var typeAry: Array<String>? = null

    val statePayloadVal = MutableLiveData<String>("NONE")
    val theaterList = MutableLiveData<CusContentStore?>()

    internal fun refreshAuto() {
        refreshStaticsPlus("auto")
    }

    internal fun refreshManual() {
        refreshStaticsPlus("manual")
    }

    /**
     * Count of successful replacing loads paired with the type of the latest one; stays null until
     * the first such load, so putRefreshStatics adds nothing before then.
     */
    private var refreshStatics: Pair<Int, String>? = null

    /**
     * Increments the count and keeps only the newest type, e.g. FirstLoad then Smart gives (1,
     * "auto") then (2, "manual").
     */
    private fun refreshStaticsPlus(type: String) {
        var refreshCount = (refreshStatics?.first ?: 0)
        refreshStatics = refreshCount + 1 to type
    }

    /**
     * 获取许愿清单信息
     */
    val wishListLiveData = MutableLiveData<List<WishListBean>?>()

    private fun scope(): CoroutineScope = viewModelScope

    /**
     * Runs on Dispatchers.IO, so all callbacks fire on a background thread and LiveData is only
     * updated with postValue; callers must switch threads before touching views.
     */
    fun fetchContentList(
        type: FetchContentListType,
        onBefore: ((FetchContentListType) -> Unit)? = null,
        onFailed: ((Throwable, FetchContentListType) -> Unit)? = null,
        onSuccess: ((CusContentStore, FetchContentListType) -> Unit)? = null
    ) = scope().launch(Dispatchers.IO) {
        // Local copy so the null check smart-casts and the request uses one channel even if the
        // property changes meanwhile.
        val channel = channel
        if (channel == null) {
            onFailed?.invoke(Throwable("channel 为空 , 无法发起有效的请求"), type)
            return@launch
        }
        onBefore?.invoke(type)
        var pageNum: Int = defPageIndex
        var offsetNum: String? = null
        var cursorNum: String? = null
        // Example: stored page info curPage 3, startCursor 40, curCursor 60 gives pageNumber 4,
        // offset "40", cursor "60"; with no stored list it gives 2, "0", "0".
        if (type is FetchContentListType.LoadMore) {
            val pageInfo = theaterList.value?.pageInfo
            pageNum = (pageInfo?.curPage ?: defPageIndex) + 1
            offsetNum = (pageInfo?.startCursor ?: 0).toString()
            cursorNum = (pageInfo?.curCursor ?: 0).toString()
        }
        repo.fetchTheaterListFlow(
            channelKey = channel.key,
            arithmetic_id = channel.arithmetic_id,
            channelSource = channel.source?.toString(),
            id = horListBoardId,
            pageNumber = pageNum,
            offset = offsetNum,
            cursor = cursorNum,
        ).catch { ex ->
            LOG.E(TAG, ex.stackTraceToString())
            // A failed replacing load clears the list to null, while a failed LoadMore keeps the
            // pages already shown.
            if (type is FetchContentListType.FirstLoad
                || type is FetchContentListType.Empty
                || type is FetchContentListType.Error
                || type is FetchContentListType.Smart) {
                theaterList.postValue(null)
            }
            onFailed?.invoke(ex, type)
        }.collectLatest {
            if (type is FetchContentListType.FirstLoad
                || type is FetchContentListType.Empty
                || type is FetchContentListType.Error
                || type is FetchContentListType.Smart) {
                // FirstLoad counts as an "auto" refresh and the other replacing types as "manual";
                // the count changes only on success.
                when (type) {
                    is FetchContentListType.FirstLoad -> {
                        refreshAuto()
                    }

                    is FetchContentListType.Empty -> {
                        refreshManual()
                    }

                    is FetchContentListType.Error -> {
                        refreshManual()
                    }

                    is FetchContentListType.Smart -> {
                        refreshManual()
                    }

                    else -> {}
                }
                theaterList.postValue(it)
                onSuccess?.invoke(it, type)
                return@collectLatest
            }
            // LoadMore merges the new page into the stored object in place and reposts that same
            // object; if nothing is stored yet, the new page becomes the whole list.
            theaterList.value?.apply {
                appendNewPageData(typeAry, it)
                theaterList.postValue(this)
            } ?: theaterList.postValue(it)
            onSuccess?.invoke(it, type)
        }
    }

    /**
     * Requests the next page with the same page arithmetic as LoadMore, then drops items after
     * lastExposedAdapterPosition before appending; on failure the stored list is left untouched.
     */
    fun fetchAndReplaceUnexposed(
        lastExposedAdapterPosition: Int,
        onFailed: ((Throwable) -> Unit)? = null,
        onSuccess: ((CusContentStore) -> Unit)? = null
    ) = scope().launch(Dispatchers.IO) {
        val channel = channel
        if (channel == null) {
            onFailed?.invoke(Throwable("channel 为空 , 无法发起有效的请求"))
            return@launch
        }
        val pageInfo = theaterList.value?.pageInfo
        val pageNum = (pageInfo?.curPage ?: defPageIndex) + 1
        val offsetNum = (pageInfo?.startCursor ?: 0).toString()
        val cursorNum = (pageInfo?.curCursor ?: 0).toString()
        repo.fetchTheaterListFlow(
            channelKey = channel.key,
            arithmetic_id = channel.arithmetic_id,
            channelSource = channel.source?.toString(),
            id = horListBoardId,
            pageNumber = pageNum,
            offset = offsetNum,
            cursor = cursorNum,
        ).catch { ex ->
            LOG.E(TAG, "fetchAndReplaceUnexposed error: " + ex.stackTraceToString())
            onFailed?.invoke(ex)
        }.collectLatest {
            // This local shadows the LiveData property, which is why the posts below qualify it
            // with this@TheaterContentFragVM.
            val theaterList = theaterList.value
            if (theaterList == null) {
                // 如果首页数据为空 , 则直接使用修复后的数据覆盖
                this@TheaterContentFragVM.theaterList.postValue(it)
                onSuccess?.invoke(it)
            } else {
                // 否则将停留的曝光索引的数据删除 , 再拼接新的数据
                theaterList.trimToExposedItems(lastExposedAdapterPosition, typeAry, isHorListItem)
                theaterList.appendNewPageData(typeAry, it)
                this@TheaterContentFragVM.theaterList.postValue(theaterList)
                onSuccess?.invoke(theaterList)
            }
        }
    }

    /**
     * Flow errors are handled by the catch operator; the try block also covers exceptions thrown
     * while creating the flow or inside the collector, and every failure path posts null.
     */
    fun getWishList() = scope().launch(Dispatchers.IO) {
        try {
            repo.fetchWishListFlow().catch {
                LOG.E(TAG, "getWishList error: ${it.message}")
                wishListLiveData.postValue(null)
            }.collectLatest {
                wishListLiveData.postValue(it.list)
            }
        } catch (e: Throwable) {
            LOG.E(TAG, "getWishList error: ${e.message}")
            wishListLiveData.postValue(null)
        }
    }

    /**
     * Stateless subclasses compared with `is`, so callers create a fresh instance per request.
     */
    sealed interface FetchContentListType {
        class FirstLoad : FetchContentListType
        class Empty : FetchContentListType
        class Error : FetchContentListType
        class Smart : FetchContentListType
        class LoadMore : FetchContentListType
    }

    fun openShortPlayPage(shortPlay: CusLocalShortPlay) {
        // The scene label depends on whether topLabelName equals the localized hor-list tab title,
        // read from app resources at call time.
        if (topLabelName == ContextUtils.context.resources.getString(R.string.theater_tab_of_theater_hor_list)) {
            openShortPlayPage(shortPlay, "剧单页")
        } else {
            openShortPlayPage(shortPlay, "剧场-${topLabelName}")
        }
    }

    /** Opens [shortPlay] in the episode player, at the episode the user got to; [fromScene] tells where from. */
    fun openShortPlayPage(shortPlay: CusLocalShortPlay, fromScene: String) {
        // Bundle extras read by the player: where the open came from and a fixed jump type.
        val bundle = Bundle().apply {
            putString("from_scene", fromScene)
            putString("jump_type", "THEATER_CLICK")
        }
        // Starts at the last read episode, or episode 1 when there is no progress; nothing happens
        // if the player provider instance is null.
        IPlayerProvider.insOrNull()?.goEpisodesPlay(shortPlay.readProgressEpisode?.episodeOrder ?: 1, shortPlay.id.toString(), bundle)
    }

    /**
     * Copies the refresh type and count (as a string) into the payload through putIfAbsent, and
     * returns without touching it before any counted refresh.
     */
    fun putRefreshStatics(jsonObject: JSONObject) {
        val pair = refreshStatics ?: return
        jsonObject.putIfAbsent("refresh_type", pair.second)
        jsonObject.putIfAbsent("refresh_count", pair.first.toString())
    }

}
