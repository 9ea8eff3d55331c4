/*
 * Progress callbacks go to onPlaybackProgress, which records a starting position on the first call
 * for each episode. After that it adds only small forward steps to a running total kept in a
 * concurrent map. Each growing total goes through checkAndTriggerAction, which compares it with
 * the wait time and records fired episodes, so the anchor ad event reaches the BlockManager only
 * once. setWaitSec can arrive late, so it re-checks the most recently reported episode with the
 * last stored BlockManager. onPlaybackStop drops only the last position, so totals and fired flags
 * survive a stop.
 */
package com.torbedor.shortplay.player

import com.torbedor.app.view.block.BlockManager
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.utils.LOG
import java.util.concurrent.ConcurrentHashMap

/**
 * Adds up watched time per episode from progress callbacks, skipping seeks, and fires one anchor
 * ad request per episode once waitMs is reached.
 */
class PlayTimeManager {

    val TAG = "PlayTimeManager"
    // 用于存储每个 episodeId 对应的真实播放时长 (毫秒)
    private val episodePlayTimes = ConcurrentHashMap<String, Long>()
    /**
     * Holds the last position seen per episode. A missing entry and a stored 0 both mean no
     * session, so the next call only records the position.
     */
    private val lastKnownPositionMap = ConcurrentHashMap<String, Long>()
    private val TRIGGER_THRESHOLD_MS : Long =  10 * 1000
    /**
     * Entries are only ever added and never removed, so each episode fires at most once per
     * instance.
     */
    private val triggeredEpisodes : MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Starts at 0, which keeps triggering off until setWaitSec supplies a positive value.
     */
    private var waitMs: Long? = 0
    private var currentBlockManager: BlockManager? = null
    private var supportScene : Set<Int> = mutableSetOf(Const.SCENE_TYPE_FEED, Const.SCENE_TYPE_PLAYER)
    private var currentEpisodeId:String = ""
    private var newTotalPlayTime:Long = 0

    /**
     * 更新【播放进度】
     * @param episodeId 剧集ID
     * @param currentPosition 当前播放进度（毫秒）
     */
    fun onPlaybackProgress(episodeId: String, currentPosition: Long,blockManager:BlockManager?,scene: Int) {
        // Only the feed and player scenes are tracked; other scenes leave all state untouched.
        if (!supportScene.contains(scene)){
            LOG.D(TAG, "[START] not support this scene $scene")
            return
        }
        currentEpisodeId = episodeId

        val lastPosition = lastKnownPositionMap.getOrDefault(episodeId, 0L)
        if (lastPosition == 0L) {
            // 第一次记录该 episode 的播放，只记录初始位置
            LOG.D(TAG, "[START] New session for episode [$episodeId] at ${currentPosition}ms.")
            lastKnownPositionMap[episodeId] = currentPosition
            return
        }

        // Example: last 5000, now 5800 gives a diff of 800, which is added. A following call at
        // 8000 gives 2200, which counts as a seek and is skipped, but the stored position still
        // moves to 8000.
        val diff = currentPosition - lastPosition

        // --- 核心逻辑：判断用户是连续播放还是跳转 ---
        // 条件1: 正向增量 (diff > 0)
        // 条件2: 增量小于阈值 (e.g., < 2000ms)，认为是正常播放过了一段时间
        if (diff > 0 && diff < 2000) {
            // --- 这是一个有效的累加行为 ---
            val currentTotal = episodePlayTimes.getOrDefault(episodeId, 0L)
            val newTotal = currentTotal + diff
            episodePlayTimes[episodeId] = newTotal
            // The BlockManager is remembered only on accumulating ticks, so setWaitSec can reuse
            // it later.
            currentBlockManager = blockManager
            LOG.D(TAG, "[PROGRESS] Episode [$episodeId] | Delta: +${diff}ms | New Total: ${newTotal}ms")
            checkAndTriggerAction(episodeId, newTotal,blockManager)
        } else if (diff >= 2000) {
            // --- 这是一个跳转行为，忽略本次播放时长的累加 ---
            LOG.W(TAG, "[JUMP DETECTED] Episode [$episodeId] | Ignored jump of ${diff}ms. User may have seeked forward.")
        } else if (diff < 0) {
            // --- 这是一个回跳行为，同样忽略 ---
            LOG.W(TAG, "[REWIND DETECTED] Episode [$episodeId] | Ignored rewind of ${diff}ms. User may have seeked backward.")
        }
        // diff == 0 的情况可以忽略，因为没有时间流逝

        // 更新上一个播放点为当前位置，为下一次计算做准备
        lastKnownPositionMap[episodeId] = currentPosition
    }

    /**
     * 当用户停止播放时，移除对应的播放位置记录。
     * @param episodeId 剧集ID
     */
    fun onPlaybackStop(episodeId: String) {
        val finalTimeSpentMs = episodePlayTimes.getOrDefault(episodeId, 0L)
        // The total and the fired flag stay in place. After a restart, the first progress call
        // only records the position, and later steps add onto the old total.
        lastKnownPositionMap.remove(episodeId)
        LOG.D(TAG, "[STOP] Session for episode [$episodeId] stopped. Final accumulated time: ${finalTimeSpentMs}ms.")
    }

    /**
     * 检查并触发【广告请求事件】
     */
    private fun checkAndTriggerAction(episodeId: String, totalPlayTime: Long, blockManager:BlockManager?) {
        if (getWaitMs() <= 0) return
        // 1. 检查当前时长是否达到了目标
        if (totalPlayTime >= getWaitMs() ) {
            // 2. 检查该剧集是否已经被触发过
            if (!triggeredEpisodes.contains(episodeId)) {
                // 3. 标记为已触发，防止重复执行
                triggeredEpisodes.add(episodeId)
                // 4. 执行动作
                triggerAction(episodeId, blockManager)
            }
        }
    }

    private fun getWaitMs(): Long {
        return waitMs!!
    }


    /**
     * 【请求广告数据】的回调方法
     * @param episodeId 剧集
     */
    private fun triggerAction(episodeId: String, blockManager: BlockManager?) {
        LOG.I(TAG, "[TRIGGER] Firing ad request event for episode [$episodeId].")
        LOG.I("锚点广告", "[主工程] 播放时长校验 到达触发时长，开始请求广告，当前id  [$episodeId].")
        // With a null blockManager nothing is posted, although checkAndTriggerAction has already
        // marked the episode as fired.
        blockManager?.let {
            it.putData(REQUEST_ANCHOR_AD_EVENT,episodeId)
        }

    }

    fun destroy(){
        currentBlockManager = null
    }

    fun setWaitSec(time:Int){
         // Example: setWaitSec(15) gives 15000 ms. A value of 0 or less disables triggering.
         waitMs = time.toLong() * 1000
         newTotalPlayTime = getPlayTime(currentEpisodeId)
        LOG.I("锚点广告", "[主工程] 开始设置等待时间 [$waitMs]. 当前播放时长 $newTotalPlayTime  ,当前id 是否处理过 ？ ${triggeredEpisodes.contains(currentEpisodeId)}")
         // Fires at once if the current episode already played past the new wait time, instead of
         // waiting for the next accumulating tick.
         if (newTotalPlayTime >= waitMs!! && !triggeredEpisodes.contains(currentEpisodeId)){
             LOG.I("锚点广告", "[主工程] 当前播放时长已经过了 等待时长，重新触发一次！")
             checkAndTriggerAction(currentEpisodeId,newTotalPlayTime,currentBlockManager)
         }
    }

    fun getPlayTime(episodeId:String):Long{
        return episodePlayTimes.getOrDefault(episodeId,0)
    }

    fun getAllPlayRecords(): MutableMap<String, Long> {
        // Returns the live concurrent map itself, so callers see later updates and can change the
        // totals.
        return episodePlayTimes
    }

    companion object{
        val REQUEST_ANCHOR_AD_EVENT = "request_anchor_ad_event"
    }

}
