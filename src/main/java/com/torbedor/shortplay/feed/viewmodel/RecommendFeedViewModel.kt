/*
 * Builds the paging query for the recommend list endpoint and lets callers put one hoist video at
 * the top of the current feed or take it out again. Each list change copies dataSource.value,
 * edits the copy and assigns it back, so observers get a new list and the previous one is not
 * changed in place. A hoist item inserted without a play URL gets one fetched afterwards through
 * feedRepository, and then only row 0 is rebound. Single episodes can be fetched again by play id
 * and order and are published through refreshVideoModel.
 */
package com.torbedor.shortplay.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.url
import com.torbedor.eva.hoist.api.HoistVideoData
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.shortplay.feed.viewmodel.repository.FeedRepository
import com.torbedor.shortplay.feed.viewmodel.repository.SimilarConfigRepository
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG

class RecommendFeedViewModel : AbsFeedViewModel() {

    private val feedRepo by lazy { FeedRepository("/bookstore/short_play/recommend/list", enableContinuePlay()) }

    private val similarRepo by lazy { FeedRepository("/video/client/recommend/related", enableContinuePlay()) }

    private val episodesRepo by lazy {
        FeedRepository(
            "/video/client/short_video/episode_list",
            enableContinuePlay()
        )
    }

    private val similarConfigRepository = SimilarConfigRepository()

    val similarVideoItem = MutableLiveData<VideoModel>()

    /**
     * Receives a single re-fetched episode from refreshFeedVideo. Only non-null ExternalVideoModel
     * results are posted here.
     */
    var refreshVideoModel = MutableLiveData<ExternalVideoModel>()

    override val feedRepository: FeedRepository get() = feedRepo

    /**
     * behavior is "1" for a refresh and "2" for a further page. privacy_policy is "true" only when
     * a main provider exists and reports agreement, so a null provider sends "false".
     */
    override fun getQueryParams(isRefresh: Boolean): Map<String, String>? {
        val params = HashMap<String, String>()
        params["size"] = pageSize.toString()
        params["mode"] = "dsdd_home"
        params["behavior"] = if (isRefresh) "1" else "2"
        val mainProvider = IMainProvider.insOrNull()
        params["privacy_policy"] = if (mainProvider?.isPrivacyAgreed() == true) "true" else "false"

        return params
    }

    /**
     * Returns true only when the item was actually inserted. It returns false for null data, an
     * empty feed, a failed conversion, or a feed that already holds a hoist item or an item with
     * the same playId.
     */
    fun insertHoistVideoToFirst(hoistVideoData: HoistVideoData?): Boolean {
        if (hoistVideoData == null) {
            LOG.D("HoistInsert", "投放剧数据为空，无法插入")
            return false
        }

        val currentList = dataSource.value?.toMutableList() ?: mutableListOf()

        if (currentList.isEmpty()) {
            LOG.D("HoistInsert", "推荐列表为空，暂不插入投放剧")
            return false
        }

        // This blocks a second hoist item even when its playId differs, because any existing
        // isHoistVideo entry counts as a match.
        val alreadyExists = currentList.any { item ->
            item is ExternalVideoModel &&
                    (item.isHoistVideo || item.collectionInfo?.playId == hoistVideoData.playId)
        }

        if (alreadyExists) {
            LOG.D("HoistInsert", "投放剧已存在于列表中，跳过插入")
            return false
        }

        val hoistVideoModel = convertHoistVideoDataToVideoModel(hoistVideoData)

        if (hoistVideoModel != null) {
            currentList.add(0, hoistVideoModel)

            dataSource.value = currentList

            LOG.I("HoistInsert", "投放剧已插入到推荐列表第一个位置，playId=${hoistVideoData.playId}")

            // The URL is fetched only when it is missing, so an item that arrives with a URL is
            // shown as is.
            if (hoistVideoModel.url.isEmpty()) {
                preloadHoistVideoUrl(hoistVideoModel)
            }

            return true
        } else {
            LOG.E("HoistInsert", "投放剧数据转换失败")
            return false
        }
    }

    /**
     * Any exception raised while building the models is logged and turned into null, which the
     * caller reports as a failed insert.
     */
    private fun convertHoistVideoDataToVideoModel(hoistVideoData: HoistVideoData): ExternalVideoModel? {
        return try {
            val collectionInfo = CollectionInfo(
                name = hoistVideoData.playName,
                playId = hoistVideoData.playId,
                total = hoistVideoData.totalEpisodeCount,
                shelf = 1,
                smallPic = hoistVideoData.playCover,
                startOrder = hoistVideoData.firstEpisodeOrder,
                sourceType = hoistVideoData.sourceType,
                desc = ""
            )

            val videoModel = ExternalVideoModel(
                vid = hoistVideoData.firstEpisodeId,
                imgUrl = hoistVideoData.playCover,
                url = hoistVideoData.firstEpisodeUrl,
                desc = hoistVideoData.playName,
                duration = hoistVideoData.firstEpisodeDuration,
                collectionInfo = collectionInfo
            )

            videoModel.isHoistVideo = true
            videoModel.hoistClickTime = hoistVideoData.clickTime
            // This source tag sets inserted hoist items apart from items that came from the feed
            // endpoint.
            videoModel.fromSource = "toufang_insert_recommend"

            LOG.D("HoistInsert", "投放剧转换成功: vid=${videoModel.vid}, playId=${videoModel.collectionInfo?.playId}, name=${videoModel.desc}")

            videoModel
        } catch (e: Exception) {
            LOG.E("HoistInsert", "convertHoistVideoDataToVideoModel error", e)
            null
        }
    }

    private fun preloadHoistVideoUrl(videoModel: ExternalVideoModel) {
        // The result is applied on the UI thread because it changes a model that the adapter
        // binds.
        launch(
            block = {
                feedRepository.getVideoUrl(videoModel.vid, videoModel.collectionInfo?.sourceType)
            },
            onSuccess = { videoUrl ->
                LOG.D("HoistInsert", "投放剧视频URL加载成功: ${videoUrl?.url}")
                HandlerUtil.runOnUiThread {
                    videoUrl?.url?.let { url ->
                        if (url.isNotEmpty()) {
                            videoModel.url = url
                            // Row 0 is where insertHoistVideoToFirst placed the item. The
                            // "updateUrl" payload asks for a partial rebind instead of a full one.
                            adapter?.notifyItemChanged(0, "updateUrl")
                        }
                    }
                }
            },
            onFailure = { error ->
                LOG.E("HoistInsert", "投放剧视频URL加载失败", error)
            }
        )
    }

    fun refreshFeedVideo(playId: String, order: Int) {
        LOG.D("EpisodesDetailsFeedViewModel", "refreshFeedVideo order =$order")
        // A blank playId or an order of 0 or below returns before any request is made.
        if (playId.isEmpty() || order <= 0) return
        launch(
            block = {
                val params = HashMap<String, String>()
                params["play_id"] = playId
                params["start_id"] = order.toString()
                params["end_id"] = order.toString()
                val mainProvider = IMainProvider.insOrNull()
                params["privacy_policy"] = if (mainProvider?.isPrivacyAgreed() == true) "true" else "false"
                episodesRepo.getEpisodesVideoItem(params)
            },
            onSuccess = {
                if (it is ExternalVideoModel?) {
                    if (it != null) {
                        // postValue is used because this callback is not guaranteed to run on the
                        // main thread.
                        refreshVideoModel.postValue(it)
                    }
                }
            },
            onFailure = {

            }
        )
    }

    fun removeHoistVideo() {
        val currentList = dataSource.value?.toMutableList() ?: mutableListOf()
        // removeAll drops every hoist item, not just the first one found.
        val removed = currentList.removeAll { item ->
            item is ExternalVideoModel && item.isHoistVideo
        }
        // The list is reassigned only when something was removed, so observers are not notified
        // for an unchanged feed.
        if (removed) {
            dataSource.value = currentList
            LOG.D("HoistInsert", "投放剧已从列表中移除")
        }
    }

    fun isFirstItemHoist(): Boolean {
        // An empty or missing list gives a null first item, so the method returns false.
        val firstItem = dataSource.value?.firstOrNull()
        return firstItem is ExternalVideoModel && firstItem.isHoistVideo
    }
}
