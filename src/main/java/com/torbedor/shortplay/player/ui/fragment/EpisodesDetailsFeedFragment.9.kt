package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.app.account.api.account
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.Clarity
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.utils.Env
import com.torbedor.base.utils.FeatureLog
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.dialog.video_quality_change_dialog.VideoQualityChangeDialog
import com.torbedor.shortplay.player.utils.PlaySpeedRecordUtils
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    companion object {
        const val TAG = "EpisodesDetailsFeedFragment"
    }

    /**
     * 当前正在播放的播放id
     */
    private var currentPlayId: Int = 0

    /**
     * 标记是否正在处理播放开始事件，防止重入
     */
    private var isHandlingStartPlayEvent = false

    private var jumpType: String? = null

    /**
     * 需要 seek 到的进度
     */
    private var videoProgress: Long = 0

    /**
     * 是否是首次 Seek
     */
    private var firstSeek: Boolean = true

    inner class OnStartPlayProxy {

        private fun onStartPlayByMiniWin(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            // Re-entrancy guard: a start-play event raised again while this one runs (e.g. from
            // superCall) returns here at once. The flag is reset in finally, so a thrown exception
            // cannot leave it stuck.
            if (isHandlingStartPlayEvent) return
            isHandlingStartPlayEvent = true
            try {
                superCall()

                if (firstSeek && item != null) {
                    val order = item.collectionInfo?.order ?: 0
                    if (order > 0 && currentVideoSort > 0) {
                        val logMsg = """
                    判断是否要做 seek 动作 onStartPlayByMiniWin
                    item.collectionInfo?.order == currentVideoSort->${item.collectionInfo?.order == currentVideoSort}
                    videoProgress                                 ->$videoProgress
                    videoProgress > 0                             ->${videoProgress > 0}
                    mViewModel?.isFromFeed != true                ->${mViewModel?.isFromFeed != true}
                    videoSceneview?.pageView()?.getPlayer()       ->${videoSceneview?.pageView()?.player}
                """.trimIndent()
                        // Wrapping the message in a Throwable puts the call stack in the log.
                        FeatureLog.MiniWin.logI(Throwable(logMsg).stackTraceToString())
                        if (item.collectionInfo?.order == currentVideoSort && videoProgress > 0) {
                            seek(videoProgress)
                        }
                        // Cleared once both order and currentVideoSort are positive, even when no
                        // seek happened, so the restore seek is tried on the first such start
                        // only.
                        firstSeek = false
                    }
                }

                otherAction(item)
            } catch (e: Exception) {
            } finally {
                isHandlingStartPlayEvent = false
            }
        }

        private fun onStartPlayOld(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            if (isHandlingStartPlayEvent) return
            isHandlingStartPlayEvent = true
            try {
                superCall()

                if (firstSeek && item != null) {
                    val order = item.collectionInfo?.order ?: 0
                    if (order > 0 && currentVideoSort > 0) {
                        val logMsg = """
                    判断是否要做 seek 动作 onStartPlayOld
                    item.collectionInfo?.order == currentVideoSort->${item.collectionInfo?.order == currentVideoSort}
                    videoProgress                                 ->$videoProgress
                    videoProgress > 0                             ->${videoProgress > 0}
                    mViewModel?.isFromFeed != true                ->${mViewModel?.isFromFeed != true}
                    videoSceneview?.pageView()?.getPlayer()       ->${videoSceneview?.pageView()?.player}
                """.trimIndent()
                        FeatureLog.MiniWin.logI(Throwable(logMsg).stackTraceToString())
                        // Unlike the mini-window path, this path also skips the seek when the page
                        // was opened from the feed.
                        if (item.collectionInfo?.order == currentVideoSort && videoProgress > 0 && mViewModel?.isFromFeed != true) {
                            seek(videoProgress)
                        }
                        firstSeek = false
                    }
                }

                otherAction(item)
            } catch (e: Exception) {
            } finally {
                isHandlingStartPlayEvent = false
            }
        }

        private fun otherAction(item: VideoModel?) {
            setTouFangData(item)
            recordCollection(item)

            // 赋值当前播放的视频顺序
            mViewModel?.updateCurrentOrder(item?.collectionInfo?.order!!)
            val directVideoModel = item as? ExternalVideoModel
            directVideoModel?.let {
                // These returns leave otherAction itself, because let is inline. If any field is
                // missing, the paid toast, the justPaid reset, the progress sync and the speed
                // sync are all skipped too.
                val playId = it.collectionInfo?.playId ?: return
                val juJiId = it.juJiId ?: return
                val juJiName = it.juJiName ?: return
                val sort = it.collectionInfo?.order ?: return
                val duration = it.duration
                mViewModel?.reportPlayRecord(playId, juJiId, juJiName, sort, duration)
            }
            if (mViewModel?.justPaid == true) {
                ToastUtil.centerShow("成功解锁该剧集")
            }
            // Cleared after the first start so the unlock toast shows only once per payment.
            mViewModel?.justPaid = false

            ( if (directVideoModel?.canPlay == 1) item else null )?.let {
                PlayProgressSync.setCurrentVideoItem(it)
            }

            videoSceneview?.pageView()?.controller()?.let {play->
                play.player()?.let {player->
                    if (player.speed != PlaySpeedRecordUtils.currentSpeed) {
                        player.speed = PlaySpeedRecordUtils.currentSpeed
                    }
                }
            }
        }

        /**
         * 开始播放
         */
        fun onStartPlayNow(item: VideoModel?, progress: Long, duration: Long, superCall: () -> Unit) {
            // "WINDOW_CLICK" picks the mini-window path. Any other value, including null, takes
            // the old path.
            if (jumpType == "WINDOW_CLICK") {
                onStartPlayByMiniWin(item, progress, duration, superCall)
            } else {
                onStartPlayOld(item, progress, duration, superCall)
            }
        }
    }

    /**
     * 清晰度相关处理
     */
    inner class VideoQuality {
        var dialog: VideoQualityChangeDialog? = null
        private var disposable: Disposable? = null
        val TAG = "VideoQuality"

        /**
         * 按账号缓存的清晰度选择
         */
        private val cacheUserQuality: ConcurrentHashMap<String, ConcurrentHashMap<String, Quality>> = ConcurrentHashMap()

        /**
         * One map per account name, created on first use, so one account's quality choices are not
         * used for another.
         */
        private fun cacheQuality(): MutableMap<String, Quality> {
            val name = account().name
            var map = cacheUserQuality[name]
            if (map == null) {
                map = ConcurrentHashMap()
                cacheUserQuality[name] = map
            }
            return map
        }

        /**
         * 调试环境下校验播放器实际播放的 url 与数据项的清晰度 url 是否一致
         */
        private fun checkCurVideo(): String {
            if (Env.isDebug("校验下数据是否有异常")) {
                val quality = currentPlayVideoData?.let { VideoExtraKey.getCurQuality(it) }
                val url = videoView()?.dataSource?.tracks?.firstOrNull()?.url
                val clarityMap = currentPlayVideoData?.let { VideoExtraKey.getClarityMap(it) }
                val vmUrl = clarityMap?.get(quality?.value)?.urlForPhone()
                // A null URL on either side also counts as a mismatch.
                if (url == null || vmUrl == null || url != vmUrl) {
                    var videoViewQuality: Int? = null
                    if (!url.isNullOrEmpty() && clarityMap != null) {
                        // A URL can match either play_url or play_url_265. If several entries
                        // match, the last key visited wins.
                        clarityMap.forEach { k: Int, v: Clarity ->
                            if (url == v.play_url || url == v.play_url_265) {
                                videoViewQuality = k
                            }
                        }
                    }
                    return """
                        数据项curQuality   = $quality
                        数据项vmUrl        = $vmUrl        
                        播放器videoViewUrl = $url
                        播放器内url 实际的清晰度 = $videoViewQuality
                        实际播放的视频与当前预期的视频 url 不匹配
                    """.trimIndent()
                }
            }
            // Outside debug this is returned without any check.
            return "实际播放的视频与当前预期的视频 url 匹配"
        }

        private fun curTheaterId(): String {
            val recordId = currentPlayId.toString()
            val videoId = curVideoModel()?.collectionInfo?.playId ?: ""
            // While currentPlayId is still 0 it never equals a real play id ("0" vs e.g. "123"),
            // so the video's id is returned. That can be "" when the model has no playId.
            if (recordId != videoId) {
                LOG.I(TAG, "当前记录的 剧 ID($recordId) 和 视频的剧 ID($videoId) 不匹配 , 应该以 视频的剧 ID 为准 ")
                return videoId
            }
            return recordId
        }

        fun curVideoModel(): ExternalVideoModel? {
            return this@EpisodesDetailsFeedFragment.curVideoModel("清晰度切换动做尝试获取 curVideoModel")
        }

        private fun enableChange(): Boolean {
            val data = mViewModel?.dataSource?.value
            // Quality change is off while the list is null or empty, and for videos flagged
            // isDouYinVideo.
            if (data.isNullOrEmpty()) return false
            return curVideoModel()?.isDouYinVideo != true
        }
    }
}
