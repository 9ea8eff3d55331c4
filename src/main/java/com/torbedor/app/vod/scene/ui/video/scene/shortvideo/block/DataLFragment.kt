package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

object DataLFragment {
    /**
     * Page block data: a QualityChangeStatus. A QualityChangeStatus.Start put on the current page
     * makes the page view play its episode at the target URL from the given position.
     */
    const val KEY_VIDEO_QUALITY_CHANGE_EVENT = "video_quality_change_event"
}
