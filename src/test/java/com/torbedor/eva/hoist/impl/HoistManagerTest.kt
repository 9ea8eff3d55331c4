/*
 * Drives the hoist flow, in which IHoistProvider.getHoistData or fetchHoistDeliveryData requests
 * the investment_info endpoint. The tests watch what the flow does with the delivery through fake
 * providers installed in the router. Each fake is a dynamic proxy that records every call into
 * calls, so a test idles the main looper until an expected method appears and then checks its
 * arguments. LocalServer serves a canned delivery per test, while the TestServer rule is reached
 * once, through HOST_PROPERTY. setUp installs the fakes and the server before any call, and
 * tearDown closes the server, destroys the activity and removes the fakes.
 */
package com.torbedor.eva.hoist.impl

import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import com.tencent.mmkv.MMKV
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.LocalServer
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.pop.PopManager
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.eva.hoist.api.HoistVideoData
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.router.api.putTestProvider
import com.torbedor.router.api.removeTestProvider
import com.torbedor.utils.AppLifecycleManager
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.livedatabus.LiveDataBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HoistManagerTest {
    @get:Rule
    val testServer = TestServer()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer
    private lateinit var activity: ActivityController<ComponentActivity>

    /** Calls on the fake providers: method name and arguments. */
    private val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    @Before
    fun setUp() {
        ContextUtils.init(app)
        // keeps this test's activity out of AppLifecycleManager's process-wide foreground count
        app.unregisterActivityLifecycleCallbacks(AppLifecycleManager)
        MMKV.initialize(app)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        PopManager.setSoftUpdatePopDone(false)
        fake(IPlayerProvider.PATH, IPlayerProvider::class.java)
        // The main provider fake gives ads_theater for getHumeChannel. Every other method on the
        // three fakes gets null or a zero value.
        fake(IMainProvider.PATH, IMainProvider::class.java) { if (it == "getHumeChannel") "ads_theater" else null }
        fake(IABConfigProvider.PATH, IABConfigProvider::class.java)
        server = LocalServer()
    }

    @After
    fun tearDown() {
        server.close()
        activity.pause().stop().destroy()
        // The fakes are removed so that later tests do not get them from the router.
        listOf(IPlayerProvider.PATH, IMainProvider.PATH, IABConfigProvider.PATH).forEach(::removeTestProvider)
    }

    @Test
    fun deliveredDramaOpensInThePlayer() {
        // The delivery comes from an ad click, so the drama is opened directly in the player.
        answer(delivery("ad"))
        IHoistProvider.insOrNull()!!.getHoistData(app, true)

        val args = waitForCall("goEpisodesPlay")
        // The first two arguments are 1 and the drama id. The third is a Bundle that carries the
        // delivery details.
        assertEquals(listOf(1, "7001"), args.take(2))
        val videoInfo = args[2] as Bundle
        assertEquals("toufang", videoInfo.getString("EXTRA_TOUFANG"))
        // The click time is passed on as the same string the server sent.
        assertEquals("1765843200000", videoInfo.getString("EXTRA_TOUFANGCLICKTIME"))
        // The played drama id and the delivery source are also stored in SPHelperTemp.
        assertEquals("7001", SPHelperTemp.getInstance().getString("EXTRA_PLAY_VIDEO_ID", ""))
        assertEquals("ad", SPHelperTemp.getInstance().getString("KEY_TOUFANG_SOURCE", ""))
    }

    @Test
    fun abGroupInsertsTheDramaIntoTheRecommendFeedOnce() {
        // Installing a new fake at the same path puts this user in the insert-to-recommend group.
        fake(IABConfigProvider.PATH, IABConfigProvider::class.java) { if (it == "isHoistInsertToRecommend") true else null }
        val posted = mutableListOf<HoistVideoData>()
        // observeForever collects every HoistVideoData posted on the insert key, with no lifecycle
        // owner needed.
        LiveDataBus.get().with("key_hoist_insert_to_recommend", HoistVideoData::class.java).observeForever { posted += it }
        answer(delivery("ad"))

        IHoistProvider.insOrNull()!!.getHoistData(app, true)
        idleUntil { posted.isNotEmpty() }
        val data = posted.single()
        assertEquals("7001", data.playId)
        // The first episode's URL comes from its clarity_720 entry, not from its plain play_url.
        assertEquals("https://media.example/7001/1-720.mp4", data.firstEpisodeUrl)
        // Both episodes are counted, even though the second carries no URL.
        assertEquals(2, data.totalEpisodeCount)
        // The posted data is also kept, so the recommend feed can read it back.
        assertEquals(data, IHoistProvider.insOrNull()!!.getHoistVideoDataForRecommend())

        // the same click again is a duplicate: nothing more is posted
        IHoistProvider.insOrNull()!!.getHoistData(app, false)
        // The test waits for checkUpdateOnLaunch, then lets 100 ms more pass. This gives any late
        // post from the second call time to land before the count is checked.
        idleUntil { count("checkUpdateOnLaunch") == 1 }
        idle(Duration.ofMillis(100))
        assertEquals(1, posted.size)
        // In this group the drama is never opened in the player.
        assertTrue(calls.none { it.first == "goEpisodesPlay" })
    }

    @Test
    fun zhetianDeliveryOpensTheTheaterTabOncePerInstall() {
        answer(delivery("zhetian_auto"))
        // Round it waits until onConfigRequestSuccess has been called it + 1 times, so round 0
        // waits for 1 and round 1 for 2. This makes the second request finish before the check.
        repeat(2) {
            IHoistProvider.insOrNull()!!.getHoistData(app, true)
            idleUntil { count("onConfigRequestSuccess") == it + 1 }
        }
        // Two deliveries lead to a single goMainTheaterTab call, with the source as its last
        // argument.
        assertEquals(listOf(listOf(null, null, "zhetian", "zhetian_auto")), calls.filter { it.first == "goMainTheaterTab" }.map { it.second })
        assertTrue(calls.none { it.first == "goEpisodesPlay" })
    }

    @Test
    fun theaterDeliveryFromTheServerOpensTheTheaterTabWithItsCps() {
        // Points the http client at the TestServer rule, whose delivery carries the cps checked
        // below.
        System.setProperty(HOST_PROPERTY, testServer.baseUrl)
        // The fetch runs on the IO dispatcher, while waitForCall idles the main looper until the
        // tab call arrives.
        GlobalScope.launch(Dispatchers.IO) { fetchHoistDeliveryData(app) }

        assertEquals(listOf("", "zhetian", null, null), waitForCall("goMainTheaterTab"))
        // The delivery's cps and the next-page flag are kept on HookTaskManager.
        assertEquals("cps-1002", HookTaskManager.cps)
        assertTrue(HookTaskManager.hasShowNextPage)
    }

    @Test
    fun theaterDeliveryWithoutCpsStillOpensTheTheaterTab() {
        answer(delivery("theater"))
        IHoistProvider.insOrNull()!!.getHoistData(app, true)

        // Without a cps the tab opens with the same arguments, and cps is empty.
        assertEquals(listOf("", "zhetian", null, null), waitForCall("goMainTheaterTab"))
        assertEquals("", HookTaskManager.cps)
    }

    @Test
    fun abGroupReportsACollectionDeliveryItCannotInsertAsFailed() {
        fake(IABConfigProvider.PATH, IABConfigProvider::class.java) { if (it == "isHoistInsertToRecommend") true else null }
        // The collection has a video code but no shortPlay, so there are no episodes to insert.
        answer(JSONObject().put("devourInfo", JSONObject().put("source", "ad").put("clickTime", "1765843200000"))
            .put("collection", JSONObject().put("videoInfo", JSONObject().put("video_code", "v-7001"))))
        IHoistProvider.insOrNull()!!.getHoistData(app, true)

        // nothing can be inserted (no episodes): the failure is reported, which lets the update check run
        idleUntil { count("checkUpdateOnLaunch") == 1 }
    }

    @Test
    fun failedRequestsAreRetriedAfter1Then30Then60Seconds() {
        // Every request fails with status 500.
        server.answer("/video/client/power_up/investment_info", 500, "")
        IHoistProvider.insOrNull()!!.getHoistData(app, true)
        // The first failure is reported before any retry.
        idleUntil { count("checkUpdateOnLaunch") == 1 }

        // each failure is reported before its retry is due
        for ((retry, seconds) in listOf(1L, 30L, 60L).withIndex()) {
            // For retry 0, 999 ms after the report the server has seen 1 query. One more
            // millisecond sends the retry, and its failure is the second report. Retries 1 and 2
            // wait 30 s and 60 s in the same way, ending at 4 queries.
            idle(Duration.ofSeconds(seconds).minusMillis(1))
            assertEquals(retry + 1, server.queries.size)
            idle(Duration.ofMillis(1))
            idleUntil { count("checkUpdateOnLaunch") == retry + 2 }
        }
        // Ten more minutes bring no fifth query, so retries stop after three.
        idle(Duration.ofMinutes(10))
        assertEquals(4, server.queries.size)
    }

    /** A delivery of drama 7001 (two episodes) from an ad click of [source]. */
    private fun delivery(source: String) = JSONObject()
        .put("devourInfo", JSONObject().put("source", source).put("clickTime", "1765843200000"))
        .put("shortPlay", JSONObject().put("id", "7001").put("name", "Drama").put("episode_list", JSONArray()
            .put(JSONObject().put("id", "7001-1").put("order", 1).put("play_url", "https://media.example/7001/1.mp4")
                .put("clarity_720", JSONObject().put("play_url", "https://media.example/7001/1-720.mp4")))
            .put(JSONObject().put("id", "7001-2").put("order", 2))))

    /**
     * Serves body on the investment_info path inside a code 0 envelope.
     */
    private fun answer(body: JSONObject) =
        server.answer("/video/client/power_up/investment_info", text = JSONObject().put("code", 0).put("body", body).toString())

    /** Puts a fake [type] at [path]: it records its calls and gives [answer]'s value, else a zero value. */
    private fun fake(path: String, type: Class<*>, answer: (String) -> Any? = { null }) {
        // Each call is recorded before it is answered, and a non-null value from answer wins.
        // Otherwise a primitive return gets false, 0 or 0L, because a proxy handler that returns
        // null for a primitive return type throws.
        val instance = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            calls += method.name to (args?.toList() ?: emptyList())
            answer(method.name) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        }
        // The proxy is put in the router under path, so lookups of that path get it.
        putTestProvider(path, instance)
    }

    private fun count(name: String) = calls.count { it.first == name }

    /**
     * Idles the main looper until name has been called, then returns the arguments of its first
     * call.
     */
    private fun waitForCall(name: String): List<Any?> {
        idleUntil { calls.any { it.first == name } }
        return calls.first { it.first == name }.second
    }

    /**
     * Moves the main looper forward by duration of looper time, running every task that falls due.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
