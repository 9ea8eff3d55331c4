/*
 * Tests doTrackEvent on a trackable page and on PageTrack. The event is first offered to
 * onTrackEvent, which may add to the params. If that returns false, the event is recorded through
 * SensorEventTracker with the page fields added, and keys that are already present keep their
 * values. lastRecorded reads the last recorded event back from the log under the tracker's tag.
 */
package com.torbedor.app.track

import android.view.View
import com.torbedor.app.analytics.SensorEventTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DoTrackEventTest {

    /**
     * Acts as both the trackable and its page; it keeps every event offered and marks the params
     * it sees, and it returns false so that every event goes on to be recorded.
     */
    private class Page : ITrackable, ITrackPage {
        val offered = mutableListOf<String>()

        override fun onTrackEvent(trackable: ITrackable, event: String, params: JSONObject?): Boolean {
            offered += event
            params?.putIfAbsent("seen_by_page", true)
            return false
        }

        override fun getPageName() = "剧场"

        override fun getPageType() = "theater"
    }

    /** The last event recorded in the log, as event name to properties. */
    private fun lastRecorded(): Pair<String, JSONObject> {
        // Each log line is the event name, one space, then the properties as JSON. For example,
        // "click_tab {...}" splits into "click_tab" and that object.
        val line = ShadowLog.getLogsForTag(SensorEventTracker.TAG).last().msg
        return line.substringBefore(' ') to JSONObject(line.substringAfter(' '))
    }

    @Test
    fun theEventIsOfferedFirstThenRecordedWithThePageFields() {
        val page = Page()
        // page is set to "kept" beforehand, so the page fields do not overwrite it, while
        // page_type, which is absent, is filled in with "theater".
        page.doTrackEvent("click_tab", JSONObject().apply { putIfAbsent("page", "kept") })

        assertEquals(listOf("click_tab"), page.offered)
        val (event, props) = lastRecorded()
        assertEquals("click_tab", event)
        assertEquals("kept", props["page"])
        assertEquals("theater", props["page_type"])
        assertEquals(true, props["seen_by_page"])
    }

    @Test
    fun aPageTrackCallbackThatHandlesTheEventKeepsThePageFieldsOut() {
        val rootView = View(RuntimeEnvironment.getApplication())
        var handles = true
        // The lambda is PageTrack's callback: it gets the PageTrack itself as the trackable, and
        // its return value decides whether the page fields are added.
        val track = PageTrack(Page(), rootView) { trackable, _, params ->
            params?.putIfAbsent("from", if (trackable is PageTrack) "page track" else "?")
            handles
        }

        // While the callback returns true, the event is still recorded, with the callback's "from"
        // field but with no page field.
        track.doTrackEvent("enter_page", JSONObject())
        lastRecorded().second.let {
            assertEquals("page track", it["from"])
            assertFalse(it.has("page"))
        }

        handles = false
        // Null params are still recorded; with the callback returning false, the page name is
        // added.
        track.doTrackEvent("enter_page", null)
        assertEquals("剧场", lastRecorded().second["page"])
    }
}
