package com.torbedor.base

import android.os.Bundle
import android.view.View
import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.PageTrack
import org.json.JSONObject

/** A page fragment with a view track over its root view. */
abstract class FragmentBase : EvaFragment(), ITrackable {
    /**
     * The page's track, made anew in each onViewCreated; its events go to [onTrackEvent]. Reading
     * it before the first view is created throws: check [isViewTrackInitialized].
     */
    lateinit var mViewTrack: IViewTrack

    fun isViewTrackInitialized(): Boolean = this::mViewTrack.isInitialized

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewTrack = PageTrack(this, view) { trackable, event, params ->
            onTrackEvent(trackable, event, params)
        }
    }

    /** Called after the host has put new arguments on this fragment; re-read them here. */
    open fun argumentsCheck() {
    }

    open fun getShowEventName(): String = ""

    open fun getClickEventName(): String = ""

    /**
     * Adds nothing and returns false, so doTrackEvent puts in the page fields when this fragment
     * is an ITrackPage.
     */
    override fun onTrackEvent(trackable: ITrackable, event: String, params: JSONObject?): Boolean = false
}
