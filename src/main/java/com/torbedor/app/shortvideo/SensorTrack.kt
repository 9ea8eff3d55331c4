package com.torbedor.app.shortvideo

import com.torbedor.app.shortvideo.main.MainActivity
import com.torbedor.app.track.ITrackPage
import com.torbedor.app.track.PageTrack
import com.torbedor.utils.ActivityStack

/** The page the user sees now, for the events that say where they came from. */
object SensorTrack {
    /**
     * (page, page_type) of the main page's current tab, else of the top activity, when it is a
     * tracked page; ("", "") otherwise.
     */
    fun getCurrentOnResumePageInfo(): Pair<String, String> {
        val top = ActivityStack.getInstance().topActivity
        val tab = ((top as? MainActivity)?.getCurrentFragmentViewTrack() as? PageTrack)?.trackable
        val page = (tab ?: top) as? ITrackPage
        return (page?.pageName ?: "") to (page?.pageType ?: "")
    }
}
