package com.torbedor.shortplay.player.ui.fragment

import com.ss.ttvideoengine.InfoWrapper
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.QualityChangeStatus
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.DataLFragment
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.base.bean.VideoModelExtend
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.utils.LOG

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    companion object{
        const val TAG="EpisodesDetailsFeedFragment"
    }

    /**
     * Keeps one quality per theater id and aligns each video's url and quality with it.
     */
    inner class VideoQuality{
        private val TAG=EpisodesDetailsFeedFragment.TAG

        /**
         * 同步单个视频与剧维度的清晰度
         */
        fun shortPlayDelegateCall(videoItem: VideoModel) {
            LOG.I(TAG, "正在做绑定动做的 视频信息 : ${videoItem.collectionInfo?.playName} -> ${videoItem.vid}")
            //当前视频的实际播放清晰度
            val curQuality = VideoExtraKey.getCurQuality(videoItem)
            //剧 id
            val theaterId = videoItem.collectionInfo?.playId
            // Without a theater id there is no theater-level quality to sync against, so nothing
            // changes.
            if (theaterId.isNullOrEmpty()) {
                LOG.D(TAG, "对于新速看 , 这是一个意外情况 : theaterId.isNullOrEmpty()")
                return
            }
            //剧维度的清晰度
            val theaterQuality: Quality = theaterQualityGet(theaterId)?: run {
                LOG.D(TAG, "剧维度的视频清晰度数据为空")
                return
            }
            LOG.I(TAG, "videoQ:$curQuality ; theaterQ:$theaterQuality")
            // A null current quality never equals the theater value, so such items always go on to
            // a re-read.
            if (curQuality?.value == theaterQuality.value) {
                LOG.D(TAG, "对于新速看 , 剧维度 VS 视频维度 清晰度 相同")
                return
            }
            LOG.D(TAG, "对于新速看 , 剧维度 VS 视频维度 清晰度 不同")
            //重新读取当前视频的清晰度
            val clarityMap = VideoExtraKey.getClarityMap(videoItem)
            // Without usable clarity data there is nothing to pick from, so the item keeps its
            // current url and quality.
            if (clarityMap.isNullOrEmpty() || !VideoExtraKey.containValidData(clarityMap)) {
                LOG.D(TAG, "单个视频中没有获取到清晰度数据-1")
                return
            }
            val getUrl: Pair<Quality, String?> = VideoModelExtend.getUrl(clarityMap, theaterQuality)?: run {
                LOG.D(TAG, "重新获取视频清晰度得到了无效结果")
                return
            }
            val reGetVideoQ: Quality = getUrl.first
            val newUrl: String? = getUrl.second
            LOG.I(TAG, "videoQ:${curQuality} ; reGetVideoQ:$reGetVideoQ")
            // Both branches only log; the flow continues the same way whether or not the re-read
            // quality matches.
            if (reGetVideoQ.value == curQuality?.value) {
                //当前清晰度和已有清晰度相同！
                LOG.D(TAG, "重新获取视频清晰度 与当前视频清晰度 一致(与剧维度清晰度不同) ")
            } else {
                LOG.D(TAG, "重新获取视频清晰度 与当前清晰度 不一致")
            }
            LOG.D(TAG, "当前视频的清晰度发生变更 -> $reGetVideoQ")
            // The url is replaced only when a non-empty one came back; the quality info below is
            // still updated either way.
            if(newUrl.isNullOrEmpty().not()){
                videoItem.url=newUrl
            }
            LOG.D(
                TAG, """ 
                    |mFragment.currentPlayVideoData?.vid = ${this@EpisodesDetailsFeedFragment.currentPlayVideoData?.vid}
                    |mFragment.currentPlayVideoData?.collectionInfo?.order = ${this@EpisodesDetailsFeedFragment.currentPlayVideoData?.collectionInfo?.order}
                    |videoItem.vid = ${videoItem.vid}
                    |videoItem.collectionInfo?.order = ${videoItem.collectionInfo?.order}
                """.trimMargin()
            )
            //当前播放的就是该视频
            if (this@EpisodesDetailsFeedFragment.currentPlayVideoData?.vid == videoItem.vid
                && this@EpisodesDetailsFeedFragment.currentPlayVideoData?.collectionInfo?.order == videoItem.collectionInfo?.order
            ) {
                // Only the item on screen (same vid and same episode order) may move the whole
                // theater's quality, and its quality is stored with false; a pre-rendered item is
                // stored with true and the theater value is left alone.
                VideoExtraKey.putCurQualityInfo(videoItem, reGetVideoQ, false)
                LOG.D(TAG, "整部剧的清晰度 跟随当前视频的清晰度发生变更 ${videoItem.vid} -> $reGetVideoQ")
                //剧维度更新
                videoQuality.theaterQualityPut(theaterId, reGetVideoQ)
            } else {
                LOG.D(
                    TAG, "正在刷新数据的剧当前只是预渲染 , 尚未展示 , 拒绝以此清晰度为依据更新 剧维度清晰度" +
                            " ; order=${videoItem.collectionInfo?.order}"
                )
                // Pre-rendered items keep the re-read quality locally, so the theater value
                // follows only what the user actually watches.
                VideoExtraKey.putCurQualityInfo(videoItem, reGetVideoQ, true)
                //不需要更新剧的清晰度维度下发
            }
        }

        /** ====================剧画质相关====================*/
        fun theaterQualityGet(theaterId: String): Quality?{
            return cacheQuality()[theaterId]
        }

        /**
         * Returns true only when the stored value actually changes; values are compared, not
         * objects, so putting an equal quality is a no-op.
         */
        fun theaterQualityPut(theaterId: String,quality: Quality,msg:String?=null):Boolean{
            val newVideoQ=quality
            val theaterQ=theaterQualityGet(theaterId)
            return if(
                theaterQ==null ||
                theaterQ.value!=newVideoQ.value
            ){
                cacheQuality()[theaterId]=newVideoQ
                LOG.I(TAG,"剧维度清晰度更新: theaterQualityPut($theaterId,$quality) ; msg=$msg")
                true
            }else{
                false
            }
        }


        /** ====================视频清晰度变更====================*/

        //视频清晰度变更

        /**
         * 切换清晰度
         */
        fun updateVideoQuality(targetQ: Quality) {
            if(enableChange().not()){
                return
            }
            // The raw quality sent with the switch event is the theater-level value, not the
            // video's own.
            val rawQuality=theaterQualityGet(curTheaterId())?: run {
                LOG.I(TAG, "rawQuality 获取失败 , 退出清晰度切换逻辑 ")
                return
            }
            val player = player() ?: run {
                LOG.I(TAG, "player 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val blockManager = pageBlockManager() ?: run {
                LOG.I(TAG, "blockManager 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val videoModel: VideoModel = blockManager.getData(VideoModel::class.java)?: run {
                LOG.I(TAG, "videoModel 获取失败 , 退出清晰度切换逻辑")
                return
            }
            val rawUrl:String? = videoModel.url
            val clarityMap = VideoExtraKey.getClarityMap(videoModel) ?: run {
                LOG.I(TAG,"clarityMap 获取失败 , 退出清晰度切换逻辑")
                return
            }
            // A value above zero is treated as hardware HEVC being available, which steers which
            // url requireUrl picks.
            val is265Enable = InfoWrapper.geth265HardwareEnable() > 0
            val newUrl:String? = VideoModelExtend.requireUrl(
                is265Enable,
                targetQ.value,
                clarityMap
            )
            if(newUrl.isNullOrEmpty()){
                LOG.I(TAG,"newUrl 获取失败 , 退出清晰度切换逻辑")
                return
            }
            //尝试切换清晰度
            LOG.I(TAG,"updateVideoQuality $targetQ 尝试通知播放器")
            // The listener is started before the event is put, so the outcome of this switch can
            // be observed.
            startListenerQualityChange(blockManager)
            val switchParam = QualityChangeStatus.Start().also {
                it.rawQuality=rawQuality.value
                it.rawUrl=rawUrl
                it.targetQuality=targetQ.value
                it.targetUrl=newUrl
                it.playerCurrentPosition=player.currentPosition
                it.tipToUserMsg="清晰度已切换到${targetQ.descP}"
                // currentPlayId starts at -1, so until it is set the event carries "-1".
                it.theaterId=currentPlayId.toString()
                it.videoId=videoModel.vid
                // videoContinuePlay is always false here; the position above records where the
                // switch was requested.
                it.videoContinuePlay=false
            }
            blockManager.putData(DataLFragment.KEY_VIDEO_QUALITY_CHANGE_EVENT,switchParam)
        }
    }

    private var currentPlayId = -1
    private var videoModel: VideoModel? = null

    private inner class NextVideoObj(var count:Int=0,var videoModel:VideoModel?=null){
        override fun toString(): String {
            return "($count)${videoModel?.collectionInfo?.playName}"
        }
    }

}
