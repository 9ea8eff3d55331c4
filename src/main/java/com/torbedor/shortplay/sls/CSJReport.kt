/*
 * Sends custom "video play" and "video over" tracking events for dramas to the DJX SDK service as
 * string maps, and drops repeats of the same episode inside a short window. Each report method
 * filters out non-matching items and builds the drama id, episode number and episode id from the
 * item. It then checks them against its own last-report record, stores the new record, and hands
 * the map to `customizationCapability`. Play and over reports keep separate records, so a play
 * report never blocks an over report.
 */
package com.torbedor.shortplay.sls

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.utils.LOG
import org.json.JSONObject

/**
 * 穿山甲自定义埋点上报
 */
object CSJReport {

    val TAG = "csj_report"

    // 参数key常量
    val KEY_INTERFACE_TYPE = "interface"
    val VALUE_INTERFACE_TYPE = "reportEvent"
    val KEY_EVENT_NAME = "event_name"
    val VALUE_EVENT_NAME = "video_play"
    val VALUE_EVENT_NAME_VIDEO_OVER = "video_over"
    val KEY_SHORTPLAY_ID = "shortplay_id"
    val KEY_INDEX = "index"
    val KEY_EPISODE_ID = "episode_id"
    val KEY_DURATION = "duration"
    val KEY_PERCENT = "percent"

    // 防抖配置，默认1s
    @Volatile
    var debounceTimeMillis: Long = 1000L

    // 防抖存储，记录上次上报的数据（短剧ID、集数、集唯一id、时间戳）
    private data class StartPlayReportData(
        val shortPlayId: String,
        val index: String,
        val episodeId: String,
        val timestamp: Long
    )

    /**
     * Duration and percent are stored here, but the debounce check reads only the drama, the
     * episode and the timestamp.
     */
    private data class VideoOverReportData(
        val shortPlayId: String,
        val index: String,
        val episodeId: String,
        val duration: Long,
        val percent: Long,
        val timestamp: Long
    )

    /**
     * Holds only the most recent play report. Alternating between episode A and episode B sends
     * every report, because each one differs from the record just before it.
     */
    @Volatile
    private var lastStartPlayReport: StartPlayReportData? = null

    /**
     * Separate from the play record, so a play report and an over report for the same episode both
     * go out.
     */
    @Volatile
    private var lastVideoOverReport: VideoOverReportData? = null

    /**
     * 播放上报
     */
    fun reportStartPlay(item: VideoModel?) {
        if (item == null) {
            LOG.D(TAG, "播放上报 item为空")
            return
        }

        // 过滤：非穿山甲剧直接过滤
        if (item.collectionInfo != null && item.collectionInfo?.sourceType != 3) {
            // Reached only when `collectionInfo` exists and its `sourceType` is not 3. Items with
            // no `collectionInfo` pass this filter and are reported.
            LOG.D(TAG, "播放上报 不是穿山甲剧 sourceType:${item.collectionInfo?.sourceType}")
            return
        }

        // A missing externalId is sent as "". All such items share that id, so their episodes of
        // the same number and episode id debounce each other.
        val shortPlayId = item.externalId ?: ""
        // Empty when `collectionInfo` or its `order` is null. Two such items of the same drama and
        // episode id therefore match in the debounce check.
        val index = item.collectionInfo?.order?.toString() ?: ""
        // Only an `ExternalVideoModel` supplies an episode id. Any other `VideoModel` sends and
        // compares "".
        val episodeId = (item as? ExternalVideoModel)?.csjEpisodeId ?: ""
        val currentTime = System.currentTimeMillis()

        // 防抖检测：直接比较关键参数
        val lastReport = lastStartPlayReport
        // With `debounceTimeMillis` at 1000: a report at 5000 ms followed by the same episode at
        // 5800 gives a gap of 800, which is dropped. At 6000 the gap is 1000, which is not below
        // the limit, so it is sent.
        if (lastReport != null) {
            // The same episode of the same series within the window is dropped. A negative gap
            // from a clock moved back also counts as inside the window.
            val timeDiff = currentTime - lastReport.timestamp
            // 短剧id、集数、集唯一id一致 && 未超防抖时间 → 拦截
            if (lastReport.shortPlayId == shortPlayId
                && lastReport.index == index && lastReport.episodeId == episodeId
                && timeDiff < debounceTimeMillis
            ) {
                LOG.D(
                    TAG,
                    "播放上报 防抖拦截，距离上次上报${timeDiff}ms，短剧id:$shortPlayId, 第几集:$index, 集唯一id:${episodeId}"
                )
                return
            }
        }

        LOG.I(
            TAG,
            "播放上报 接口类型:$VALUE_INTERFACE_TYPE, 埋点名称:$VALUE_EVENT_NAME, 短剧id:$shortPlayId, 第几集:$index, 剧名:${item.collectionInfo?.playName}, 集唯一id:${episodeId}"
        )

        // 封装穿山甲要求的键值对（Map<String, String>格式）
        val capabilityMap = HashMap<String, String>().apply {
            // Every value is a `String`, and missing ids go in as "" rather than being left out of
            // the map.
            put(KEY_INTERFACE_TYPE, VALUE_INTERFACE_TYPE)
            put(KEY_EVENT_NAME, VALUE_EVENT_NAME)
            put(KEY_SHORTPLAY_ID, shortPlayId)
            put(KEY_INDEX, index)
            put(KEY_EPISODE_ID, episodeId)
        }

        // 更新防抖缓存
        lastStartPlayReport = StartPlayReportData(shortPlayId, index, episodeId, currentTime)

        // 调用穿山甲Service上报
        DJXSdk.service()?.customizationCapability(
            capabilityMap,
            object : IDJXService.IDJXCallback<JSONObject> {
                // Both callbacks only log. The record was already stored before the call, so a
                // failed report, or one skipped because `DJXSdk.service()` returned null, still
                // blocks repeats within the window.
                override fun onError(error: DJXError) {
                    LOG.I(TAG, "播放上报失败 err:$error")
                }

                override fun onSuccess(result: JSONObject?, others: DJXOthers?) {
                    LOG.I(TAG, "播放上报成功 result:$result")
                }
            }
        )
    }

    /**
     * 播放结束上报
     */
    fun reportVideoOver(item: VideoModel?, duration: Long = 0L, percent: Long = 0L, fromSource: String = "") {
        // Follows the same null, source and id steps as `reportStartPlay`. `duration` and
        // `percent` default to 0 when a caller leaves them out.
        if (item == null) {
            LOG.D(TAG, "播放结束上报 item为空")
            return
        }

        if (item.collectionInfo != null && item.collectionInfo?.sourceType != 3) {
            LOG.D(TAG, "播放结束上报 不是穿山甲剧 sourceType:${item.collectionInfo?.sourceType}")
            return
        }

        val shortPlayId = item.externalId ?: ""
        val index = item.collectionInfo?.order?.toString() ?: ""
        val episodeId = (item as? ExternalVideoModel)?.csjEpisodeId ?: ""
        // 百分比限定在0~100
        val percent = if (percent < 0L) 0L else if (percent > 100L) 100L else percent
        val currentTime = System.currentTimeMillis()

        // 防抖检测：直接比较关键参数
        val lastReport = lastVideoOverReport
        if (lastReport != null) {
            // `duration` and `percent` take no part in the match. A second over report for the
            // same episode inside the window is dropped even if its progress differs, so the first
            // progress sent stands.
            val timeDiff = currentTime - lastReport.timestamp
            // 短剧id、集数、集唯一id一致 && 未超防抖时间 → 拦截
            if (lastReport.shortPlayId == shortPlayId
                && lastReport.index == index && lastReport.episodeId == episodeId
                && timeDiff < debounceTimeMillis
            ) {
                // `fromSource` shows up only in log lines and is never put in the map.
                LOG.D(
                    TAG,
                    "!!播放结束上报 防抖拦截，调用场景：$fromSource，距离上次上报${timeDiff}ms，短剧id:$shortPlayId, 第几集:$index, 集唯一id:${episodeId}, duration:$duration, percent:$percent"
                )
                return
            }
        }

        LOG.I(
            TAG,
            "播放结束上报 调用场景：$fromSource 接口类型:$VALUE_INTERFACE_TYPE, 埋点名称:$VALUE_EVENT_NAME_VIDEO_OVER, 短剧id:$shortPlayId, 第几集:$index, 剧名:${item.collectionInfo?.playName}, 集唯一id:${episodeId}, 当前播放到第几毫秒:$duration, 当前播放进度占总进度的百分比:${percent}"
        )

        // 封装穿山甲要求的键值对（Map<String, String>格式）
        val capabilityMap = HashMap<String, String>().apply {
            put(KEY_INTERFACE_TYPE, VALUE_INTERFACE_TYPE)
            put(KEY_EVENT_NAME, VALUE_EVENT_NAME_VIDEO_OVER)
            put(KEY_SHORTPLAY_ID, shortPlayId)
            put(KEY_INDEX, index)
            put(KEY_EPISODE_ID, episodeId)
            // `duration` is sent unchanged as a decimal string. Unlike `percent`, it is not
            // clamped, so a negative value goes out as is.
            put(KEY_DURATION, "$duration")
            // Sends the clamped value: an input of 120 becomes "100", and -5 becomes "0".
            put(KEY_PERCENT, "$percent")
        }

        // 更新防抖缓存
        lastVideoOverReport = VideoOverReportData(shortPlayId, index, episodeId, duration, percent, currentTime)

        // 调用穿山甲Service上报
        DJXSdk.service()?.customizationCapability(
            capabilityMap,
            object : IDJXService.IDJXCallback<JSONObject> {
                // Logs only, the same as the play callbacks. Nothing is retried, and the stored
                // record is not rolled back.
                override fun onError(error: DJXError) {
                    LOG.I(TAG, "播放结束上报失败 err:$error")
                }

                override fun onSuccess(result: JSONObject?, others: DJXOthers?) {
                    LOG.I(TAG, "播放结束上报成功 result:$result")
                }
            }
        )
    }
}
