package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.utils.FeatureLog
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.mini_video.MiniWin
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

@Route(path = "/main/feed/player/videoDetailsSetFeed") //短剧 feed 流
@Module("feed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    private var currentVideoModel: ExternalVideoModel? = null

    fun actContinueByMiniWin(videoModel: VideoModel?) {
        if (null == videoModel) {
            MiniWin.logW("小窗没有提供有效的 视频 model , 无法续播")
            return
        }
        // 如果与 cur 一致 , 试图 resume
        currentVideoModel?.let { cur ->
            if (cur.vid == videoModel.vid) {
                // When the vid matches the current video, the method returns without swiping. It
                // resumes only if a mini-window watch progress exists and the player view is
                // available.
                VideoExtraKey.getMiniWinWatchProcess(cur)?.let {
                    videoView()?.let { playerView ->
                        if (cur is VideoModel) {
                            MiniWin.logD("直接在resume 绑定了监听 , 起播时候触发 seek 动做")
                            MiniWin.actContinueByMiniWin(WeakReference(playerView), WeakReference(cur))
                        }
                    }

                }
                return
            }
        }

        (mViewModel?.dataSource?.value?.indexOfFirst {
            it is VideoModel && it.vid == videoModel.vid
        })?.takeIf { it >= 0 }.let {
            if (null == it) {
                MiniWin.logW("根据当前 vid 没有找到目标视频 , 无法续播")
            } else {
                videoSceneview?.pageView()?.swipeToSpecifiedVideo(it)
            }
        }
    }

    private val set = HashSet<Int>()

    fun checkShowHalfLogin(position: Int) {
        val item = videoSceneview?.pageView()?.getDataByPosition(position)
        if (item == null || item is AdMiddleFeedData) {
            return
        }
        // Counts distinct non-ad positions, so revisiting a position adds nothing. On the fifth
        // distinct one, login is requested and counting restarts.
        set.add(position)
        if (set.size >= 5) {
            login()
            set.clear()
        }
    }

    private var originalVideoId: Int = 0
    val originalId: Int
        get() = originalVideoId
    var currentPosition = 0
        private set

    var currentVideoSort = 1
        private set
    var lastClickTime: Long = 0L
        private set
    lateinit var toufangCurrent: String
        private set
    lateinit var toufangStatus: String
        private set

    override fun failResult() {
        super.failResult()
    }

    fun getFirstTheaterVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val list = mViewModel?.dataSource?.value ?: emptyList()
        // The fold keeps the first match, because a non-null previous short-circuits every later
        // step.
        val first = list.foldIndexed<VodItem, Pair<VodItem, Int>?>(null) { index, previous, current ->
            previous ?: if (current is VideoModel) {
                val wantTheater = (theaterId == current.collectionInfo?.playId)
                if (wantTheater) {
                    previous ?: Pair(current, index)
                } else {
                    previous
                }
            } else {
                previous
            }
        }
        if (null == first) {
            MiniWin.logE("getFirstTheaterVideoModel -> 异常 , 预计不会出现")
            return null
        }
        return first.first as VideoModel
    }

    fun getLastCacheVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val list = ArrayList<VodItem>()
        val sourceAll = mViewModel?.dataSource?.value ?: emptyList()
        MiniWin.logI("数据源内的数据量 ${sourceAll.size}")
        // Walks backward and collects at most 5 videos, skipping other items. The last one
        // collected is returned. With 8 videos at indices 0..7, it collects 7, 6, 5, 4, 3 and
        // returns index 3.
        for (i in sourceAll.size - 1 downTo 0) {
            if (list.size >= 5) {
                break
            }
            val wantItem = sourceAll.getOrNull(i)
            if (wantItem is VideoModel) {
                list.add(wantItem)
            }
        }
        return list.lastOrNull() as? VideoModel
    }

    fun getNextVideoModel(theaterId: String, curVid: String, curOrder: Int, videoCount: Int): VideoModel? {
        if (curVid.isEmpty()) {
            return null
        }
        val map = LinkedHashMap<String, NextVideoObj>()
        val list = mViewModel?.dataSource?.value ?: emptyList()
        var curIndex: Int? = null // 找到当前播放器对应的 index
        var result: Pair<VodItem, Int>? = null // 返回
        var count = 0 // 可用的数量
        // Only videos after the one whose vid equals curVid are considered. The first of those
        // that belongs to another play, or to this play with a higher order and not a DouYin
        // video, becomes the result. Same-play episodes skipped before the result is set are not
        // counted.
        loop@ for ((index, value) in list.withIndex()) {
            if (value !is VideoModel) {
                continue@loop
            } else {
                if (null == curIndex) {
                    if (curVid == value.vid) {
                        curIndex = index
                    }
                    continue@loop
                } else {
                    val playId = value.collectionInfo?.playId
                    if (playId.isNullOrEmpty()) continue@loop
                    val order = value.collectionInfo?.order ?: 0
                    result = if (null == result) {
                        if (playId == theaterId) {
                            // 同一部剧只取当前集之后的视频
                            if (order <= curOrder || value.isDouYinVideo) {
                                continue@loop
                            } else {
                                Pair(value, index)
                            }
                        } else {
                            Pair(value, index)
                        }
                    } else {
                        result
                    }
                    val playAll = playId
                    var nv = map[playAll]
                    if (null == nv) {
                        nv = NextVideoObj()
                        map[playAll] = nv
                    }
                    nv.count++
                    nv.videoModel = value
                    map[playAll] = nv
                    // Stops once more than 5 videos are counted, so the statistics stay partial.
                    // For example, 2 of play A plus 4 of play B gives 6 and ends the scan.
                    count = map.values.fold(0) { total, nextVideoObj ->
                        total + nextVideoObj.count
                    }
                    if (count > 5) {
                        break@loop
                    }
                }
            }
        }
        if (null == result) {
            MiniWin.logE("getNextVideoModel -> 异常 , 已知在播放器 Activity 资源被回收后会触发 . ")
            return null
        }
        MiniWin.logI("可用视频数据统计如下(不要求完整统计) : $map")
        if (count > 5) {
            MiniWin.logI("可用数据还足够多 , 不用加载更多")
            val playId = ((result.first) as? VideoModel)?.collectionInfo?.playId ?: ""
            val playIdLong = theaterId.toIntOrNull()
            val key = playIdLong
            // 重新修改数据源
            if (null != key && playId.isNotEmpty() && playId != theaterId) {
                mViewModel?.playIdForPageData?.put(key, HashMap())
                val sourceAll = mViewModel?.dataSource?.value
                // 此时找到当前剧的所有集 , 全部丢进垃圾桶
                if (null != sourceAll) {
                    val newList: List<VodItem> = sourceAll.filter {
                        !(it is VideoModel && it.collectionInfo?.playId == theaterId)
                    }
                    mViewModel?.dataSourceSync(newList)
                }
            }
            return result.first as? VideoModel
        }
        // LinkedHashMap keeps first-insertion order, so this is the play first seen latest in the
        // scan, not necessarily the play of the last counted video.
        val nv = map.entries.lastOrNull()
        val playIdLong = nv?.key?.toIntOrNull()
        if (null == playIdLong) {
            MiniWin.logE(
                "剧 ID 获取失败 , 导致无法加载更多" + " key=${nv?.key} val=${nv?.value}"
            )
            return result.first as? VideoModel
        }
        val last = nv?.value?.videoModel
        val cInfo = last?.collectionInfo
        if (null == last || null == cInfo) {
            MiniWin.logE("无效的剧信息 (entry.value.videoModel?.collectionInfo) , 退出加载更多逻辑")
            return result.first as? VideoModel
        }
        // These shadow the parameters. From here on they describe the last cached video of that
        // play.
        val videoCount = cInfo.currentCount
        val curOrder = cInfo.order
        if (nv?.key != theaterId) {
            MiniWin.logE("当前正播放的视频 与 缓存最后一个视频不是同一部剧 , 暂不处理")
        }
        // Once the cached episode order reaches the play's current count, the next recommended
        // play is loaded instead of more episodes.
        if (videoCount <= curOrder) {
            MiniWin.logD("触发了加载下一部推荐剧")
            miniWinRecommend(playIdLong, cInfo.playName)
        } else {
            MiniWin.logD("触发了加载更多")
            mViewModel?.loadMoreByMiniWin(playIdLong, curOrder, videoCount)
        }
        return result?.first as? VideoModel
    }

    fun getDataInfo(): String {
        val keyCountVideoMap = LinkedHashMap<String, NextVideoObj>()
        val list = mViewModel?.dataSource?.value ?: emptyList()
        list.forEach {
            if (it is VideoModel) {
                val item = it
                val collection = item.collectionInfo ?: return@forEach
                // Groups by play id, name and current count. Videos without collectionInfo are
                // left out.
                val key = "${collection.playId}__${collection.playName}__${collection.currentCount}"
                val nextVideoObj: NextVideoObj = keyCountVideoMap[key] ?: keyCountVideoMap.let { map ->
                    val obj = NextVideoObj()
                    map[key] = obj
                    obj
                }
                nextVideoObj.count++
                nextVideoObj.videoModel = item
            }
        }
        val sb = StringBuilder("[")
        mViewModel?.playIdForPageData?.forEach { t, u ->
            getDataInfo_lambda_93(sb,t,u)
        }
        sb.append("]")
        return """
dataSource -> $keyCountVideoMap
分页数据 -> $sb
        """.trimIndent()
    }

    fun curVideoModel(logMsg: String?): ExternalVideoModel? {
        return if (null != currentVideoModel) {
            currentVideoModel
        } else {
            // When no current model is held, falls back to the item at currentPosition. A
            // non-ExternalVideoModel there is logged with a stack trace carrying logMsg.
            val res = mViewModel?.dataSource?.value?.get(currentPosition) as? ExternalVideoModel
            if (null == res) {
                "$logMsg , 或许需要跟进下".let { tip ->
                    val ck = Throwable(tip).stackTraceToString()
                    FeatureLog.VideoQuality.techTrace(ck)
                    FeatureLog.VideoQuality.logE(ck)
                }
            }
            res
        }
    }

    fun firstInflateVideoModel(): VideoModel? {
        // A negative currentItem is clamped to 0. The first VideoModel at or after it is returned,
        // skipping other item types.
        val sort = currentItem.coerceAtLeast(0)
        val index = sort.let {
            (it until (mViewModel?.dataSource?.value ?: emptyList()).size).firstOrNull {
                (mViewModel?.dataSource?.value ?: emptyList()).getOrNull(it) is VideoModel
            }
        } ?: return null
        return (mViewModel?.dataSource?.value?.get(index)) as VideoModel
    }




    private var fromScene: String = "其他"
    override fun getFromScene(playId: String?): String {
        val sceneMap = fromSceneMap[playId]
        // A missing or empty per-play scene falls back to fromScene.
        if (sceneMap.isNullOrEmpty()) {
            return fromScene
        }
        return sceneMap
    }
    val fromSceneMap = mutableMapOf<String, String>() // playId
    val videoQuality = VideoQuality()

}
