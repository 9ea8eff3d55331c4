package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.QualityChangeStatus
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.toMediaSource
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.DataLFragment
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.bean.VideoModelExtend
import com.torbedor.base.utils.UiUtil
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.ui.dialog.video_quality_change_dialog.VideoQualityChangeDialog
import com.torbedor.utils.LOG
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

// This file holds part 10 of 11 of the EpisodesDetailsFeedFragment class: the inner
// VideoQuality helper, which handles the quality-change dialog, playback quality
// updates and the per-theater quality record for the feed.
// Members used here but declared in other parts:
//   val currentPosition: Int
//   private fun checkCurVideo(): String
//   private fun enableChange(): Boolean
//   fun shortPlayDelegateCall(videoItem: VideoModel)
//   fun theaterQualityGet(theaterId: String): Quality?
//   fun theaterQualityPut(theaterId: String, quality: Quality, msg: String? = null): Boolean
@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment :
    BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    companion object {
        const val TAG = "EpisodesDetailsFeedFragment"
    }


    inner class VideoQuality {
        private var dialog: VideoQualityChangeDialog? = null

        private val TAG = EpisodesDetailsFeedFragment.TAG
        private var disposable: Disposable? = null

        private val consumer = Consumer<QualityChangeStatus> { status ->
            LOG.I(TAG, "quality change status $status")
        }

        /**
         * A second call while the dialog is still showing only closes it, so repeated taps never
         * stack dialogs.
         */
        fun changeDialogShow() {
            val dialog = this.dialog
            if (dialog != null && UiUtil.isShowing(dialog)) {
                LOG.E(TAG, "当前还有未清除的 弹窗")
                dialog.dismiss()
                return
            }
            if (!enableChange()) {
                return
            }
            val theaterId = currentPlayVideoData?.collectionInfo?.playId
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "theaterId 为空 退出弹窗动作")
                return
            }

            // A missing url falls back to "", so a null url and an empty url both block the
            // dialog.
            val curVideoUrl = currentPlayVideoData?.url ?: ""
            if (curVideoUrl.isNullOrEmpty()) {
                LOG.I(TAG, "curVideoUrl.isNullOrEmpty() , 拒绝展示弹窗")
                return
            }
            val map = currentPlayVideoData?.let { VideoExtraKey.getClarityMap(it) }
            if (map.isNullOrEmpty()) {
                LOG.I(TAG, "map.isNullOrEmpty() , 拒绝展示弹窗")
                return
            }
            LOG.I(TAG, checkCurVideo())


            val quality = currentPlayVideoData?.let { VideoExtraKey.getCurQuality(it) }
            val value = quality?.value
            val qualityListener: (Quality) -> Unit = { selected ->
                val playId = currentPlayVideoData?.collectionInfo?.playId
                if (!playId.isNullOrEmpty() && theaterQualityPut(playId, selected)) {
                    currentPlayVideoData?.let { tryUpdateCurVideoQuality(it, currentPosition) }
                }
            }
            // Playback resumes whenever the dialog closes, whether or not a quality was chosen.
            val dismissListener: () -> Unit = { videoView()?.startPlayback() }
            val selectListener: (Quality) -> Unit = { selected ->
                LOG.I(TAG, "select quality ${selected.value}")
            }
            this.dialog = VideoQualityChangeDialog.showDialog(
                theaterId,
                parentFragmentManager,
                map,
                value,
                selectListener, dismissListener, qualityListener
            )
        }

        /**
         * Closes any open dialog, disposes the quality-change subscription and drops the dialog
         * reference.
         */
        fun destroy() {
            val tmp = dialog
            if (tmp != null && UiUtil.isShowing(tmp)) {
                tmp.dismiss()
            }
            disposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            dialog = null
        }

        /**
         * The order matters. First the theater record is set from a preloaded quality, then the
         * current video is brought in line with that record, and then a dialog left from another
         * theater is closed.
         */
        fun onPageSelected(videoModel: VideoModel, position: Int) {
            this.updateTheaterQualityByVideo(videoModel, position)
            this.tryUpdateCurVideoQuality(videoModel, position)
            this.tryDialogDismiss(videoModel)
        }

        fun shortPlayBindWhole(videoItem: VideoModel) {
            shortPlayDelegateCall(videoItem)
        }

        fun shortPlayBindPart(videoItem: VideoModel) {
            shortPlayDelegateCall(videoItem)
        }

        private fun startListenerQualityChange(blockManager: BlockManager) {
            LOG.I(TAG, "开始监控清晰度切换动作的结果")
            val disposable = blockManager.getObservable(
                DataLFragment.KEY_VIDEO_QUALITY_CHANGE_EVENT,
                QualityChangeStatus::class.java
            )
                .subscribe(consumer)
            // The new subscription is made before the old one is disposed, so only the latest
            // stays held in this.disposable.
            this.disposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
            }
            this.disposable = disposable
        }

        private fun tryDialogDismiss(videoModel: VideoModel) {
            val dialog = this.dialog
            if (dialog == null || !UiUtil.isShowing(dialog)) {
                return
            }
            // The dialog is tied to the theater id it was opened for, so it is closed once paging
            // reaches another theater.
            val match = dialog.match(videoModel.collectionInfo?.playId)
            if (!match) {
                LOG.I(TAG, "由于 剧 id 切换导致的弹窗 dismiss")
                dialog.dismiss()
            }
        }

        /**
         * 对当前播放视频的画质进行尝试更新(补救措施) 假如说发现画质不一致
         */
        private fun tryUpdateCurVideoQuality(videoModel: VideoModel, position: Int) {
            val theaterId = videoModel.collectionInfo?.playId
            val order = videoModel.collectionInfo?.order?.toString()
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "tryUpdateCurVideoQuality -> $order theaterId 为空 退出更新动作")
                return
            }


            val curQualityInfo =
                videoModel?.let { VideoExtraKey.getCurQualityInfo(videoModel) } ?: kotlin.run {
                    LOG.W(
                        TAG,
                        "tryUpdateCurVideoQuality -> $order quality 为空 退出更新动作 $position"
                    )
                    return
                }
            val targetQuality = videoModel.collectionInfo?.let { theaterQualityGet(theaterId) }
            val map = videoModel?.let { VideoExtraKey.getClarityMap(it) }
            if (map.isNullOrEmpty()) {
                LOG.W(TAG, "tryUpdateCurVideoQuality -> $order clarityMap.isNullOrEmpty()")
                return
            }
            val requireTheaterQualityInfo = videoModel?.let {
                VideoModelExtend.getUrl(
                    map, targetQuality
                )
            }
            if (requireTheaterQualityInfo == null) {
                LOG.W(
                    TAG,
                    "tryUpdateCurVideoQuality -> $order requireTheaterQualityInfo==null"
                )
                return
            }

            // A missing record (null) or a stored target that matches neither the current nor the
            // resolved quality is replaced by the resolved quality, so the theater record names a
            // quality this episode can actually play.
            if (targetQuality?.value != curQualityInfo.first.value && targetQuality?.value != requireTheaterQualityInfo.first.value) {
                theaterQualityPut(theaterId, requireTheaterQualityInfo.first)
            }

            val thisTheaterBestQualityUrl = requireTheaterQualityInfo.second ?: ""
            thisTheaterBestQualityUrl.let {current->
                if (current.isNullOrEmpty()) {
                    LOG.W(TAG, "tryUpdateCurVideoQuality -> $order url.isNullOrEmpty()")
                    return
                }

                // When the player's first track already uses this url, there is no stop and
                // rebind.
                val url = videoView()?.dataSource?.tracks?.firstOrNull()?.url
                if (url == current) {
                    LOG.I(TAG, "tryUpdateCurVideoQuality -> $order 当前视频清晰度无需更新")
                    return
                }
            }
            val controller = videoView()?.controller()

            if (controller == null) {
                LOG.E(
                    TAG, "tryUpdateCurVideoQuality -> $order 更新当前视频清晰度失败"
                )
            } else {
                LOG.E(
                    TAG, "tryUpdateCurVideoQuality -> $order 更新当前视频清晰度成功(补救)"
                )
            }
            // The url and quality info are written before rebinding so that toMediaSource builds
            // from the new address.
            videoModel.url = thisTheaterBestQualityUrl

            // Passing false marks this quality as not preloaded, so updateTheaterQualityByVideo
            // will not take it as a new theater record.
            VideoExtraKey.putCurQualityInfo(
                videoModel,
                requireTheaterQualityInfo.first,
                false
            )

            // 重新加载播放源
            videoView()?.stopPlayback()
            videoView()?.bindDataSource(videoModel.toMediaSource(enableContinuePlay()))
            videoView()?.startPlayback()

        }

        /***
         * 尝试更新剧集中的 清晰度 不一定会实际的更新清晰度 更新前会判断
         * 当前清晰度是否来自预渲染
         */
        private fun updateTheaterQualityByVideo(videoModel: VideoModel, position: Int) {
            LOG.W(TAG, "尝试更新剧维度清晰度(不一定会实际更新) $position")
            val theaterId = videoModel.collectionInfo?.playId
            if (theaterId.isNullOrEmpty()) {
                LOG.W(TAG, "theaterId 为空 退出更新动作")
                return
            }
            val quality = videoModel?.let { VideoExtraKey.getCurQualityInfo(videoModel) } ?: kotlin.run {
                LOG.W(TAG, "quality 为空 退出更新动作 $position")
                return
            }
            LOG.W(TAG, quality.toString())
            // The second element is the preload flag. Only a quality that came from prerendering
            // may set the theater-wide record; one set through a manual reapply carries false.
            val isPreload = quality.second
            if(!isPreload){
                LOG.W(TAG, "非预渲染拒绝更新剧维度清晰度 $position")
                return
            }
            // When the record is not written, sibling episodes keep their current urls.
            val theaterQualityPut = theaterQualityPut(theaterId, quality.first)
            if(!theaterQualityPut){
                return
            }
            prerenderTwoItemsInSequence(theaterId, quality.first,position)
        }

        /***
         * 对 视频集合 中同一剧集的视频按目标清晰度更新播放地址
         * 1. 没有有效的 adapter 时输出日志并退出
         * 2. 直接提取集合中的 指定剧集即可
         *
         */
        private fun prerenderTwoItemsInSequence(
            theaterId: String,
            targetQuality: Quality,
            position: Int = currentPosition
        ) {
            val pageAdapter = videoSceneview?.pageView()?.mAdapter
            pageAdapter ?: kotlin.run {
                LOG.I(TAG, "没有找到有效的 adapter , 无法预渲染前后的视频")
                return
            }
            val viewModelDataSource =
                mViewModel?.dataSource?.value as? List<VodItem>
            if (viewModelDataSource.isNullOrEmpty()) {
                LOG.I(TAG, "没摘到有效数据 , 无法预渲染前后的视频")
                return
            }
            // Every loaded item is scanned. Non-VideoModel items and episodes of other theaters
            // keep their urls.
            viewModelDataSource.forEach {
                if (it is VideoModel) {
                    if (theaterId != it.collectionInfo?.playId) {
                        return@forEach
                    }
                    val clarityMap = VideoExtraKey.getClarityMap(it)
                    if (clarityMap.isNullOrEmpty()) {
                        return@forEach
                    }
                    val requireTheaterQualityInfo =
                        VideoModelExtend.getUrl(
                            clarityMap, targetQuality
                        ) ?: return
                    val requireUrl =
                        requireTheaterQualityInfo.second ?: ""
                    if (requireUrl.isNullOrEmpty()) {
                        return@forEach
                    }
                    // The quality is set before the url so each episode's quality matches its
                    // address.
                    VideoExtraKey.quality(it, requireTheaterQualityInfo.first)
                    it.url = requireUrl

                }
            }
            // 重新同步数据源
            mViewModel?.dataSourceSync(viewModelDataSource)
        }
    }

}
