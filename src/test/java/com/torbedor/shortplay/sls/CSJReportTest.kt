/*
 * Checks which play events CSJReport hands to the DJX SDK's service, by shadowing DJXSdk so that
 * service() returns a recorder. The config instruments com.bytedance.sdk.djx so Robolectric can
 * apply that shadow. Every customizationCapability call appends its params to reports and answers
 * success. The test episodes differ only in sourceType: 0 yields no report, while 3 does.
 */
package com.torbedor.shortplay.sls

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.base.bean.ExternalVideoModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CSJReportTest.ShadowDJXSdk::class], instrumentedPackages = ["com.bytedance.sdk.djx"])
class CSJReportTest {

    /** The Pangle SDK for this test: its service keeps what it is asked. */
    @Implements(DJXSdk::class)
    object ShadowDJXSdk {
        /**
         * The list lives in the object, so it collects every call made during the run, in order.
         */
        val reports = mutableListOf<Map<String, String>>()

        @JvmStatic
        @Implementation
        fun service(): IDJXService = object : IDJXService {
            override fun customizationCapability(params: Map<String, String>, callback: IDJXService.IDJXCallback<JSONObject>) {
                reports += params
                callback.onSuccess(JSONObject(), null)
            }
        }
    }

    /**
     * The expected maps show externalId as shortplay_id, order 2 as index and csjEpisodeId as
     * episode_id.
     */
    private fun episode(sourceType: Int) = ExternalVideoModel().apply {
        externalId = "csj-7"
        csjEpisodeId = "csj-7-2"
        collectionInfo = CollectionInfo(playId = "1001", order = 2, sourceType = sourceType)
    }

    @Test
    fun pangleDramasArePlayReportedOnceASecondPerDrama() {
        // not a Pangle drama: nothing is reported
        CSJReport.reportStartPlay(episode(0))
        CSJReport.reportStartPlay(episode(3))
        // A second start right after the first adds no second video_play.
        CSJReport.reportStartPlay(episode(3))
        // The expected report carries duration 5000 and percent 100, not the 130 passed here.
        CSJReport.reportVideoOver(episode(3), 5000, 130, "test")
        assertEquals(
            listOf(
                mapOf("interface" to "reportEvent", "event_name" to "video_play", "shortplay_id" to "csj-7", "index" to "2", "episode_id" to "csj-7-2"),
                mapOf(
                    "interface" to "reportEvent", "event_name" to "video_over", "shortplay_id" to "csj-7", "index" to "2", "episode_id" to "csj-7-2",
                    "duration" to "5000", "percent" to "100",
                ),
            ),
            ShadowDJXSdk.reports,
        )
    }
}
