package com.torbedor.shortplay.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.EpisodeDataSource
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.IChooseEpisode
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.router.IMine
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.shortplay.feed.viewmodel.repository.FeedRepository
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.utils.PageComputeHelper
import com.torbedor.shortplay.player.utils.PageComputeHelper.PAGE_SIZE
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.Serializable

/**
 * The episode player's feed: the episodes of the drama being played, loaded a page (30 episodes)
 * at a time, with each page's fee data, the play record, the recommendations at the drama's end
 * and on leaving, and the episode chooser's list.
 */
class EpisodesDetailsFeedViewModel : AbsFeedViewModel(), EpisodeDataSource<VodItem>, IChooseEpisode {

    /** A page's fee mode (1: paid), VIP type and drama. */
    class PageData(val fee_mode: Int?, val black_vip_type: Int?, val name: String?, val id: String?)

    /** Another drama to open at [order_index]. */
    class NewPlay(val pg: Serializable?, val video_id: Int, val order_index: Int, val ttsource: Serializable?)

    override val feedRepository = FeedRepository(EPISODE_LIST_PATH)

    var currentPlayId = 0

    /** The current page's data; its fee mode goes to [feeModel]. */
    var currentPageData: PageData? = null
        set(value) {
            field = value
            feeModel.value = value?.fee_mode
        }

    /** Drama to its loaded pages (from 1) and their data. */
    val playIdForPageData: MutableMap<Int, MutableMap<Int, PageData>> = mutableMapOf()

    /** Episodes released of the current drama. */
    var currentVideoCount = 0

    /** The drama whose play record was asked for last. */
    var lastPlayId = 0

    /** Until the first page has been shown. */
    var firstLoad = true
    var justPaid = false
    var isTF = false
    var pushType = -1

    /** Drama to the recommendation request that led to it. */
    val chainIds: MutableMap<Int, String?> = mutableMapOf()

    private var fromFeed = false

    /** The player was opened from the recommend feed with this drama's episode. */
    @get:JvmName("isFromFeedValue")
    val isFromFeed: Boolean get() = fromFeed

    fun isFromFeed(): Boolean = fromFeed

    /** The recommendation of the drama's end; it becomes the feed's last page through [currentRecommendDataObserve]. */
    val currentRecommendData = MutableLiveData<PlayEndRecommendBean?>()

    @JvmName("currentRecommendDataLiveData")
    fun getCurrentRecommendData(): MutableLiveData<PlayEndRecommendBean?> = currentRecommendData

    val currentRecommendDataObserve: Observer<PlayEndRecommendBean>? = Observer { bean ->
        val items = dataSource.value.orEmpty()
        if (bean !in items) dataSourceSync(items + bean)
    }

    private var endRecommendPlayId = 0

    /** The recommendation shown on leaving. */
    val exitRecommendData = MutableLiveData<PlayEndRecommendBean>()
    val showChooseEpisodesDialog = MutableLiveData<Boolean>()
    val chooseEpisodesDialogShowing = MutableLiveData<Boolean>()

    /** The order picked in the episode chooser. */
    val playChooseOrder = MutableLiveData<Int>()

    /** The order to start at, from the play record. */
    val playRecordOrder = MutableLiveData<Int>()
    val jumpToNewPlay = MutableLiveData<NewPlay>()
    val swipeToNext = MutableLiveData<Boolean>()
    val recharge = MutableLiveData<ExternalVideoModel>()
    var externalVideoModel: ExternalVideoModel? = null

    /** The user's wallet, for the unlock page. */
    val showUnLockPage = MutableLiveData<VirtualAccountBean?>()
    val chargeClick = MutableLiveData<Boolean>()
    val chooseEpisodesTitleClick = MutableLiveData<Boolean?>()

    /** Positions of the episodes whose play data was fetched again. */
    val updateVideoModels = MutableLiveData<ArrayList<Int>>()
    val feeModel = MutableLiveData<Int?>()

    /** The last order of the drama the user may play. */
    val endPlayerOrder: Int get() = currentVideoCount

    private var currentOrder = 1
    private var requestStart = 1
    private var requestEnd = PAGE_SIZE
    private var dialogEpisodes: List<VodItem> = emptyList()

    /** A refresh asks for the range of [requestPlayVideos], a load-more for the page after the last episode. */
    override fun getQueryParams(isRefresh: Boolean): Map<String, String> {
        val start = if (isRefresh) requestStart else (loadedOrders().maxOrNull() ?: 0) + 1
        return episodeParams(currentPlayId, start, if (isRefresh) requestEnd else start + PAGE_SIZE - 1)
    }

    private fun episodeParams(playId: Int, start: Int, end: Int): HashMap<String, String> = hashMapOf(
        "play_id" to playId.toString(), "start_id" to start.toString(), "end_id" to end.toString(),
        "privacy_policy" to (IMainProvider.insOrNull()?.isPrivacyAgreed() == true).toString(),
    )

    /** Episodes [start]..[end] of drama [playId] become the feed ([scene] names why, for the log). */
    fun requestPlayVideos(playId: Int, start: Int, end: Int, scene: String) {
        LOG.D(TAG, "requestPlayVideos $playId $start..$end $scene")
        currentPlayId = playId
        requestStart = start
        requestEnd = end
        request(true)
    }

    override fun refreshResult(pair: Pair<List<VideoModel>?, Long>) {
        keepPages(pair.first)
        super.refreshResult(pair)
    }

    override fun loadMoreResult(pair: Pair<List<VideoModel>?, Long>) {
        keepPages(pair.first)
        super.loadMoreResult(pair)
    }

    /** The page before the first loaded episode goes to the front. */
    fun loadBefore() {
        val first = loadedOrders().minOrNull() ?: return
        if (first <= 1) return
        val params = episodeParams(currentPlayId, maxOf(1, first - PAGE_SIZE), first - 1)
        launch({ feedRepository.getVideoItemsProxy(params) }, { pair ->
            val episodes = pair?.first.orEmpty()
            viewModelScope.launch {
                keepPages(episodes)
                dataSourceSync(episodes + dataSource.value.orEmpty())
            }
        }, { LOG.E(TAG, "loadBefore: ${it.message}") })
    }

    /** The mini window needs the episodes after [curOrder] of drama [playId]. */
    fun loadMoreByMiniWin(playId: Int, curOrder: Int, videoCount: Int) {
        if (playId == currentPlayId && curOrder < videoCount) loadMore()
    }

    /** Fetches page [page] of the current drama again: its episodes take over the fresh play data. */
    fun refreshByPage(page: Int) =
        refreshEpisodes(episodeParams(currentPlayId, (page - 1) * PAGE_SIZE + 1, page * PAGE_SIZE))

    /** Fetches episodes [orders] of drama [playId] again. */
    fun refreshEpisodesByOrder(playId: String, orders: ArrayList<Int>) {
        val id = playId.toIntOrNull() ?: return
        orders.forEach { refreshEpisodes(episodeParams(id, it, it)) }
    }

    private fun refreshEpisodes(params: HashMap<String, String>) {
        launch({ feedRepository.getVideoItemsProxy(params) }, { pair ->
            val fresh = pair?.first.orEmpty().filterIsInstance<ExternalVideoModel>()
            viewModelScope.launch {
                val items = dataSource.value.orEmpty()
                val updated = fresh.mapNotNull { episode ->
                    val index = items.indexOfFirst { it is ExternalVideoModel && it.episodesPlayId == episode.episodesPlayId && it.episodesOrder == episode.episodesOrder }
                    if (index < 0) null else index.also { (items[it] as ExternalVideoModel).update(episode) }
                }
                if (updated.isNotEmpty()) updateVideoModels.value = ArrayList(updated)
            }
        }, { LOG.E(TAG, "refresh episodes: ${it.message}") })
    }

    /** Records the pages [episodes] belong to, with their fee mode. */
    private fun keepPages(episodes: List<VideoModel>?) {
        episodes.orEmpty().filterIsInstance<ExternalVideoModel>().forEach { episode ->
            val info = episode.collectionInfo ?: return@forEach
            val playId = info.playId.toIntOrNull() ?: return@forEach
            playIdForPageData.getOrPut(playId) { HashMap() }[PageComputeHelper.getPage(info.order)] =
                PageData(if (episode.price > 0) 1 else 0, 0, info.playName, info.playId)
        }
    }

    private fun loadedOrders(): List<Int> = dataSource.value.orEmpty()
        .mapNotNull { (it as? VideoModel)?.collectionInfo?.takeIf { info -> info.playId == currentPlayId.toString() }?.order }

    /** The position of episode [order] of drama [playId]; null when it is not loaded. */
    fun getPositionByOrder(playId: String, order: Int): Int? = dataSource.value
        ?.indexOfFirst { it is VideoModel && it.collectionInfo?.playId == playId && it.collectionInfo?.order == order }
        ?.takeIf { it >= 0 }

    fun updateCurrentOrder(order: Int) {
        currentOrder = order
    }

    override fun getInitIndex(): Int = getPositionByOrder(currentPlayId.toString(), currentOrder) ?: 0

    /** Sets the drama's page map and, when the feed opened the player with one of its episodes, shows that one first. */
    fun initPendingData(playId: String) {
        playId.toIntOrNull()?.let { playIdForPageData.getOrPut(it) { HashMap() } }
        val pending = PlayProgressSync.pendingVideoItem
        fromFeed = pending != null && pending.collectionInfo?.playId == playId
        if (fromFeed && dataSource.value.isNullOrEmpty()) dataSourceSync(listOf(pending!!))
    }

    /** Asks for the user's record of drama [playId]: [playRecordOrder] gets the order to start at, [sort] without one. */
    fun getPlayRecord(playId: Int, sort: Int) {
        lastPlayId = playId
        launch({
            BaseRepository().getData<PlayRecord>(http().getHostPath() + UpdatePlayVM.PLAY_RECORD_PATH, hashMapOf("play_id" to playId.toString()), Method.GET)
        }, { record ->
            playRecordOrder.postValue(record?.sort?.takeIf { it > 0 } ?: sort)
        }, {
            LOG.E(TAG, "play record: ${it.message}")
            playRecordOrder.postValue(sort)
        })
    }

    private class PlayRecord(val sort: Int = 0)

    /** Episode [sort] of drama [playId] is played, [duration] s long. */
    fun reportPlayRecord(playId: String, juJiId: String, juJiName: String, sort: Int, duration: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                UpdatePlayVM.reportPlayRecord(hashMapOf(
                    "play_id" to playId, "sort" to sort.toString(), "ju_ji_id" to juJiId, "ju_ji_name" to juJiName,
                    "duration" to duration.toString(),
                ))
            }.onFailure { LOG.E(TAG, "report play record: ${it.message}") }
        }
    }

    /** Near the end of drama [playId]: fetches what to watch next, once a drama. */
    fun triggerEndRecommend(playId: Int, playName: String?) {
        if (endRecommendPlayId == playId) return
        endRecommendPlayId = playId
        LOG.D(TAG, "end recommend of $playId $playName")
        recommend(playId, "end") { currentRecommendData.value = it }
    }

    /** Leaving drama [playId]: fetches what to offer instead. */
    fun triggerExitRecommend(playId: Int) = recommend(playId, "exit") { exitRecommendData.value = it }

    /** The mini window played drama [playId] to its end. */
    fun miniWinRecommend(playId: Int, name: String?) = triggerEndRecommend(playId, name)

    private fun recommend(playId: Int, scene: String, onResult: (PlayEndRecommendBean) -> Unit) {
        launch({
            val params = hashMapOf<String, String?>("play_id" to playId.toString(), "scene" to scene)
            BaseRepository().getData<PlayEndRecommendBean>(http().getHostPath() + RECOMMEND_PATH, params, Method.GET)
        }, { bean ->
            if (bean != null) viewModelScope.launch { onResult(bean) }
        }, { LOG.E(TAG, "recommend $scene: ${it.message}") })
    }

    fun isCurrentItemRecommend(position: Int): Boolean = dataSource.value?.getOrNull(position) is PlayEndRecommendBean

    /** Takes the end-of-drama recommendation out of the feed. */
    fun hideRecommendContent() {
        removeItemByPosition(currentRecommendData.value)
        currentRecommendData.value = null
    }

    fun removePushType() {
        pushType = -1
    }

    /** A fan (black VIP) page: its episodes open early for fans. */
    fun isFandom(): Boolean = (currentPageData?.black_vip_type ?: 0) > 0

    /** [episode] became the player's current one: a locked one goes on through [recharge], and the wallet is asked for. */
    fun onEpisodeSelected(episode: ExternalVideoModel) {
        if (episode.canPlay == 1) return
        recharge.value = episode
        getRechargeConfig()
    }

    /** For the unlock page: the user's wallet. */
    fun getRechargeConfig() {
        IMine.insOrNull()?.getVirtualMoneyInfo({ showUnLockPage.postValue(it) }, { showUnLockPage.postValue(null) })
    }

    /** Collects drama [playId]. */
    fun collect(playId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { FeedPlayerViewModel.postCollect(playId, null, null) }
                .onFailure { LOG.E(TAG, "collect $playId: ${it.message}") }
        }
    }

    /** The episode chooser's list, [currentVideoCount] episodes of the current drama, loaded or not. */
    fun refreshDialogData() {
        val loaded = dataSource.value.orEmpty().filterIsInstance<VideoModel>()
            .filter { it.collectionInfo?.playId == currentPlayId.toString() }
            .associateBy { it.collectionInfo!!.order }
        dialogEpisodes = (1..currentVideoCount).map { order ->
            loaded[order] ?: ExternalVideoModel().apply {
                collectionInfo = CollectionInfo(playId = currentPlayId.toString(), order = order, currentCount = currentVideoCount)
            }
        }
    }

    override fun episodes(): List<VodItem> = dialogEpisodes

    override fun onChooseEpisode(episode: VodItem) {
        (episode as? VideoModel)?.collectionInfo?.order?.let { playChooseOrder.value = it }
    }

    companion object {
        private const val TAG = "EpisodesDetailsFeedViewModel"
        const val EPISODE_LIST_PATH = "/video/client/short_video/episode_list"
        const val RECOMMEND_PATH = "/video/client/recommend/play_end"
    }
}
