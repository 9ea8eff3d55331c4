/*
 * Collects a series automatically once pages from at least three different episodes of it have
 * been selected. The block has no view. It registers a page-change callback that records each
 * selected episode's order in a per-playId set. When a set reaches three entries, the playId goes
 * into autoCollectedSet so it can only trigger once for this block, and autoCollect is scheduled.
 * autoCollect looks up the holder manager that is current when it runs.
 */
package com.torbedor.shortplay.player.block

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.router.mine
import com.torbedor.shortplay.player.utils.getPlayerViewModel
import com.torbedor.utils.HandlerUtil

/**
 *@desc: 自动收藏当前剧
 */
open class AutoCollectBlock(val videoSceneView: ShortVideoSceneView) : Block() {
    /**
     * playIds already auto-collected. They are checked before counting, so each series triggers at
     * most once.
     */
    private val autoCollectedSet: MutableSet<String> = mutableSetOf()
    /**
     * Maps playId to the distinct episode orders seen. Because it is a set, reselecting the same
     * episode does not add to the count.
     */
    private val playOrdersMap: MutableMap<String, MutableSet<Int>> = mutableMapOf()
    override fun onCreateView(
        inflater: LayoutInflater?,
        parent: ViewGroup?
    ): View? {
        return null
    }

    private fun autoCollect(){
        // The 500ms delay runs after the page change, so the holder manager is read when the task
        // runs, not at selection time.
        HandlerUtil.getCurrHandler().postDelayed({
            var videoHolderManager =  videoSceneView.pageView().currentChildManager
            // A source type of 2 switches the target to curLightManager instead of
            // currentChildManager.
            if (videoSceneView.pageView().curSourceType == 2) {
                videoHolderManager = videoSceneView.pageView().curLightManager
            }
            val videoModel = videoHolderManager?.getData(VideoModel::class.java)
            // The same model is passed to the player view model, to mine().handleVideoCollect with
            // 1, and to the holder's PlayCollectBlock click action; each step is skipped quietly
            // if its object is null.
            getPlayerViewModel(this)?.collect(videoModel?.videoAuthor?.authorCode,videoModel?.collectionInfo?.playId,vhManager = videoHolderManager)
            videoHolderManager?.getData(VideoModel::class.java)?.let {
                mine().handleVideoCollect(1, it)
            }
            videoHolderManager?.getData(PlayCollectBlock::class.java)?.actionCollectClick()
        },500)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        putData(this)
        //监听页面切换
        videoSceneView.pageView().registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val list = videoSceneView.pageView().dataSource()?.dataSource?.value
                // Pages whose model is not an ExternalVideoModel are ignored.
                val videoModel = list?.get(position) as? ExternalVideoModel?:return
                // Series already marked as collected are not counted.
                if(videoModel.collect?.status == true){
                    return
                }
                val collectInfo = videoModel.collectionInfo ?: return
                val sid = collectInfo.playId
                // Only playable episodes (canPlay == 1) count, for example orders 1, 2, then 1
                // again give size 2, and order 5 then reaches 3 and triggers.
                if(!autoCollectedSet.contains(sid) && videoModel.canPlay==1){
                    val orderSet = playOrdersMap[sid]?:mutableSetOf()
                    orderSet.add(collectInfo.order)
                    if(orderSet.size >= 3 ){
                        autoCollectedSet.add(sid)
                        autoCollect()
                    }
                    // The set is written back because a newly created set is not yet in the map.
                    playOrdersMap[sid] = orderSet
                }
            }
        }
        )
    }

}
