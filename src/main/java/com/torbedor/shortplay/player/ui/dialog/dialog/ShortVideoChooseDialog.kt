/*
 * Episode-chooser fragment that adds analytics tracking for the collection floating page. The
 * companion factory puts the data source, current episode and selection callback into inherited
 * properties. onViewCreated builds the PageTrack that every track method sends through, and
 * PageTrack's callback routes into onTrackEvent, which adds page name and type to event
 * parameters. onResume reports page entry, while item exposure, item clicks and collection clicks
 * come from callers through the public track methods. Those methods rely on onViewCreated having
 * already run.
 */
package com.torbedor.shortplay.player.ui.dialog.dialog

import android.os.Bundle
import android.view.View
import com.torbedor.app.track.ITrackPage
import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.PageTrack
import com.torbedor.app.track.doTrackEvent
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.ChooseEpisodeFragment
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.CurrentEpisodeInfo
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.EpisodeDataSource
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.IChooseEpisode
import org.json.JSONObject

class ShortVideoChooseDialog : ChooseEpisodeFragment(),ITrackable,ITrackPage {

    /**
     * Set in onViewCreated. Because the property is lateinit, any track call made before that
     * throws.
     */
    private lateinit var mViewTrack: IViewTrack

    private fun createViewTrack(rootView: View): IViewTrack {
        // The lambda forwards each event PageTrack passes to it into onTrackEvent.
        return PageTrack(this, rootView) { trackable, event, params ->
            onTrackEvent(trackable, event, params)
        }
    }

    companion object {
        /**
         * Assigns the three inherited properties directly on a new instance; nothing is placed in
         * fragment arguments.
         */
        fun getChooseEpisodeFragment(
            episodeDataSource: EpisodeDataSource<VodItem>,
            episodeItem: CurrentEpisodeInfo,
            ichooseEpisode: IChooseEpisode
        ): ShortVideoChooseDialog {
            val shortVideoChooseDialog = ShortVideoChooseDialog()
            shortVideoChooseDialog.episodeDataSource = episodeDataSource
            shortVideoChooseDialog.currentEpisodeInfo = episodeItem
            shortVideoChooseDialog.ichooseEpisode = ichooseEpisode
            return shortVideoChooseDialog
        }
    }

    override fun onResume() {
        super.onResume()
        // Read once into a local; null info passes a null id and name to trackShow.
        val episodeInfo = currentEpisodeInfo
        trackShow(episodeInfo?.currentPlayId,episodeInfo?.name)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onTrackEvent(
        trackable: ITrackable,
        event: String,
        params: JSONObject?
    ): Boolean{
        // Only non-null parameters get the page fields, and existing page or page_type values are
        // kept. Events sent with null params pass through unchanged. The method always returns
        // true.
        if (params!=null){
            params.putIfAbsent("page",getPageName())
        }
        if (params!=null){
            params.putIfAbsent("page_type",getPageType())
        }
        return true
    }

    override fun getPageType(): String {
        return "duanshipinhejifloat"
    }

    override fun getPageName(): String {
        return "合集浮层页"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewTrack = createViewTrack(view)
    }


    /**
     * 点击剧集事件
     * @param video 点击的剧集
     */
    public fun trackClickVideo(video: VideoModel?) {
        // Uses the same event name as trackCollection. This one carries episode fields, while
        // trackCollection carries a content label instead.
        val params = JSONObject()
        params.putIfAbsent("position","heji")
        params.putIfAbsent("duanshipinheji_id",video?.collectionInfo?.playId)
        params.putIfAbsent("duanshipinheji_name",video?.collectionInfo?.playName)
        params.putIfAbsent("duanshipin_name", video?.desc)
        params.putIfAbsent("duanshipin_id", video?.vid)
        mViewTrack.doTrackEvent("click_duanshipinhejifloat_content",params)
    }

    public fun trackCollection(isCollected:Boolean,video: VideoModel?){
        val params = JSONObject()
        params.putIfAbsent("position","heji")
        params.putIfAbsent("duanshipinheji_id",video?.collectionInfo?.playId)
        params.putIfAbsent("duanshipinheji_name",video?.collectionInfo?.playName)
        // The label follows the state passed by the caller, not the video's own collectionInfo.
        params.putIfAbsent("content", if (isCollected) "已收藏" else "收藏合集")
        mViewTrack.doTrackEvent("click_duanshipinhejifloat_content",params)
    }

    public fun trackCurrentPage(videos: List<VideoModel>?) {
        // Sends one exposure event per video, in list order; a null list sends nothing.
        videos?.forEach { video ->
            trackItemShow(video)
        }
    }

    public fun trackItemShow(video: VideoModel?) {
        val params = JSONObject()
        params.putIfAbsent("position","heji")
        // Only an explicit true counts as collected. A null video, a null collectionInfo or a
        // false flag all give 收藏合集.
        params.putIfAbsent("content",if (video?.collectionInfo?.isCollected == true) "已收藏" else "收藏合集")
        // A null video still emits the event, carrying only position and content.
        if (video!=null){
            params.putIfAbsent("duanshipinheji_id",video.collectionInfo?.playId)
            params.putIfAbsent("duanshipinheji_name",video.collectionInfo?.playName)
            params.putIfAbsent("duanshipin_name", video.desc)
            params.putIfAbsent("duanshipin_id", video.vid)
        }
        mViewTrack.doTrackEvent("get_duanshipinhejifloat_content",params)
    }

    public fun trackShow(playId: String?,playName: String?) {
        // The page-resume event goes out with no parameters, just before the entry event that
        // carries the collection id and name.
        mViewTrack.doTrackEvent("__event_page_on_resume",null)
        val params = JSONObject()
        params.putIfAbsent("duanshipinheji_id",playId)
        params.putIfAbsent("duanshipinheji_name",playName)
        mViewTrack.doTrackEvent("enter_duanshipinhejifloat_page",params)
    }
}
