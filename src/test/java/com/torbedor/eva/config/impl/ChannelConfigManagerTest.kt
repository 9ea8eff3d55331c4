/*
 * Drives ChannelConfigManager through AppConfigManager.sync, using a LocalServer that serves the
 * config endpoint. It then checks the manager's answers on review, minimum version and half-screen
 * welfare. Each check builds a fresh ChannelConfigManager after a sync, so the answers come from
 * what the last successful sync stored. CHANNEL_CONFIG and OPEN_HALF_SCREEN_CONFIG are sent as
 * JSON text inside the body, not as nested objects.
 */
package com.torbedor.eva.config.impl

import com.tencent.mmkv.MMKV
import com.torbedor.app.net.LocalServer
import com.torbedor.app.net.api.http
import com.torbedor.app.tech.config.AppConfigManager
import com.torbedor.app.tech.config.OnRequestResultListener
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.db.SPHelperTemp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelConfigManagerTest {
    private lateinit var server: LocalServer
    /**
     * Channel and version are read from the http client's own URL params, so the rules built below
     * match whatever this build sends. The p3 value must parse as a Long.
     */
    private val channel get() = http().getUrlParam("p2")!!
    private val version get() = http().getUrlParam("p3")!!.toLong()

    @Before
    fun setUp() {
        ContextUtils.init(RuntimeEnvironment.getApplication())
        // MMKV must be given the application before anything stored is read or written. It is
        // initialised again for each test.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        server = LocalServer()
    }

    @After
    fun tearDown() = server.close()

    /** Serves config as the remote configuration and syncs it; true when the sync succeeded. */
    private fun sync(config: JSONObject): Boolean {
        // The answer wraps config in a code 0 envelope under body. synced is read as soon as sync
        // returns, so a success counts only if the listener was called before that return.
        server.answer("/video/client/app/config", text = JSONObject().put("code", 0).put("body", config).toString())
        var synced = false
        AppConfigManager.sync(object : OnRequestResultListener {
            override fun onSuccess() {
                synced = true
            }

            override fun onFail() {}
        })
        return synced
    }

    @Test
    fun reviewStartsAtTheChannelsMinimumVersion() {
        // The channel's minimum equals the running version, and that counts as in review. For
        // example, version 42 with rule 42 gives true.
        assertTrue(sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, JSONObject().put(channel, version).toString())))
        assertTrue(ChannelConfigManager().isInReviewing())

        // A minimum one above the running version ends the review, as with rule 43 for version 42.
        sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, JSONObject().put(channel, version + 1).toString()))
        assertFalse(ChannelConfigManager().isInReviewing())
    }

    @Test
    fun noRuleMalformedRuleOrDeliveryUserIsNotInReview() {
        sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, JSONObject().put("other", 1).toString()))
        // With no entry for this channel the minimum is -1, and there is no review.
        assertEquals(-1L, ChannelConfigManager().getConfigMinVersionByChannel())
        assertFalse(ChannelConfigManager().isInReviewing())

        // A rule that is not valid JSON also gives no review, and no exception reaches the test.
        sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, "{broken"))
        assertFalse(ChannelConfigManager().isInReviewing())

        sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, JSONObject().put(channel, 1).toString()))
        // Rule 1 puts this build in review, as the refresh test shows. Storing theater under
        // KEY_TOUFANG_SOURCE turns that off.
        SPHelperTemp.getInstance().setString("KEY_TOUFANG_SOURCE", "theater")
        assertFalse(ChannelConfigManager().isInReviewing())
    }

    @Test
    fun reviewChangeRunsTheRefresh() {
        sync(JSONObject())
        val manager = ChannelConfigManager()
        var refreshed = 0
        // The manager is built while no rule exists, so this first call sees no change and skips
        // the block.
        manager.mayBeRefreshReviewing { refreshed++ }
        sync(JSONObject().put(ConfigConst.CHANNEL_CONFIG, JSONObject().put(channel, 1).toString()))
        // After rule 1 is synced the review state has changed, so the block runs once and
        // refreshed ends at 1.
        manager.mayBeRefreshReviewing { refreshed++ }
        assertEquals(1, refreshed)
    }

    @Test
    fun halfScreenWelfareSwitches() {
        // A default of half and an ab of on turn both switches on.
        sync(JSONObject().put(ConfigConst.OPEN_HALF_SCREEN_CONFIG, """{"default":"half","ab":"on"}"""))
        assertTrue(ChannelConfigManager().getDefaultShowHalfWelfare())
        assertTrue(ChannelConfigManager().getShowHalfWelfareAB())

        // With default missing and ab set to off, both switches read false.
        sync(JSONObject().put(ConfigConst.OPEN_HALF_SCREEN_CONFIG, """{"ab":"off"}"""))
        assertFalse(ChannelConfigManager().getDefaultShowHalfWelfare())
        assertFalse(ChannelConfigManager().getShowHalfWelfareAB())
    }

    @Test
    fun failedSyncKeepsTheLastConfig() {
        sync(JSONObject().put(ConfigConst.OPEN_HALF_SCREEN_CONFIG, """{"ab":"on"}"""))
        // A new server answers the config path with status 500, so the next sync fails.
        server.close()
        server = LocalServer()
        server.answer("/video/client/app/config", 500, "down")
        var failed = false
        AppConfigManager.sync(object : OnRequestResultListener {
            override fun onSuccess() {}
            override fun onFail() {
                failed = true
            }
        })
        // As in sync, failed is read right after sync returns. The ab value stored by the earlier
        // sync is still served.
        assertTrue(failed)
        assertTrue(ChannelConfigManager().getShowHalfWelfareAB())
    }
}
