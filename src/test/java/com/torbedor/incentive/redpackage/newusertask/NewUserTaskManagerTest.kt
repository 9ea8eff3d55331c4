/*
 * Robolectric tests that drive NewUserTaskManager through a listener whose three callbacks each
 * append a string to calls, so a test can assert the exact order of show, notShow and done. setUp
 * must initialize MMKV and ActivityStack before setting the listener, and it clears calls
 * afterwards. fetch calls the private getData by reflection and waits for the next callback. The
 * display rule is read from and written to the video_task MMKV store under TASK_NAME as a
 * NewUserTaskInfo holding a first-day and a last-day timestamp.
 */
package com.torbedor.incentive.redpackage.newusertask

import android.app.Activity
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.account
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.base.pop.PopManager
import com.torbedor.eva.web.bean.NewUserTaskInfo
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.DATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewUserTaskManagerTest {
    @get:Rule
    val server = TestServer()

    private val calls = mutableListOf<String>()
    /**
     * A getter rather than a stored value, so the store is opened on each use after setUp has run
     * MMKV.initialize; a stored val would be built with the test instance, before initialize.
     */
    private val store get() = MMKV.mmkvWithID("video_task", 0)

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MMKV.initialize(app)
        ActivityStack.getInstance().init(app)
        NewUserTaskManager.setListener(object : NewUserTaskManager.NewUserTaskListener {
            override fun show(newUserTaskBean: NewUserTaskBean) {
                // A null pop_amount would be recorded as "show null".
                calls += "show ${newUserTaskBean.new_gift_pop_window?.pop_amount}"
            }
            override fun notShow() { calls += "notShow" }
            override fun done() { calls += "done" }
        })
        // setListener replays an earlier test's result
        calls.clear()
    }

    /**
     * The fetch onResume and setShowDelay(false) start when MainActivity is on top (that class is
     * not in this build), waited for until the listener hears back.
     */
    private fun fetch() {
        val before = calls.size
        // getData is private, so it is looked up and made accessible, and then invoked on the
        // object instance.
        NewUserTaskManager.javaClass.getDeclaredMethod("getData").apply { isAccessible = true }.invoke(NewUserTaskManager)
        // Comparing with the count taken before the call makes the wait end on this fetch's
        // answer, not on an earlier one.
        idleUntil { calls.size > before }
    }

    @Test
    fun theFetchedGiftGoesToTheListener() {
        account().register()
        fetch()
        assertEquals(listOf("show 0.3"), calls)
    }

    @Test
    fun aGiftAlreadySeenTodayOrAFailedFetchIsNotShown() {
        account().register()
        // The host now points at a path the server does not serve, so this fetch fails and must
        // report notShow; the real host is restored before the second fetch.
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        fetch()
        System.setProperty(HOST_PROPERTY, server.baseUrl)
        val today = DATE.getFixedDayBegin()
        // Today as both the first and the last day means the gift was already seen today, so the
        // second, successful fetch also reports notShow.
        store.encode(NewUserTaskManager.TASK_NAME, NewUserTaskInfo(today, today))
        fetch()
        assertEquals(listOf("notShow", "notShow"), calls)
    }

    @Test
    fun theGiftShowsOnTheFirstDayAndThenOnceADay() {
        // With an empty store both checks pass, and the first canShow records the day; after that
        // both return false for the rest of that day.
        assertTrue(NewUserTaskManager.canNewUserTaskShow())
        // the first check stores today as the first and the last day
        assertTrue(NewUserTaskManager.canShow())
        assertFalse(NewUserTaskManager.canNewUserTaskShow())
        assertFalse(NewUserTaskManager.canShow())

        val today = DATE.getFixedDayBegin()
        // Example: the start of today minus three times 86,400,000 ms puts the first day three
        // days back, so the gift may show once more today.
        val firstDay = today - 3 * 86_400_000L
        store.encode(NewUserTaskManager.TASK_NAME, NewUserTaskInfo(firstDay, firstDay))
        assertTrue(NewUserTaskManager.canNewUserTaskShow())
        assertTrue(NewUserTaskManager.canShow())
        assertFalse(NewUserTaskManager.canShow())
        // canShow keeps firstTimestamp and moves only lastTimestamp to today, which is why the
        // second canShow on that day returns false.
        val stored = store.decodeParcelable(NewUserTaskManager.TASK_NAME, NewUserTaskInfo::class.java)
        assertEquals(firstDay, stored.firstTimestamp)
        assertEquals(today, stored.lastTimestamp)
    }

    @Test
    fun setShowDelayActsOnceAfterADeliveryRequestOnceTheUpdateCheckIsOver() {
        val page = Robolectric.buildActivity(Activity::class.java).setup()
        // Status -1 is set while the soft-update pop is not done, so setShowDelay(false) has to
        // wait and records no callback.
        NewUserTaskManager.setToufangRequestStatus(-1)
        PopManager.setSoftUpdatePopDone(false)
        NewUserTaskManager.setShowDelay(false)
        assertEquals(emptyList<String>(), calls)

        // The same call acts once the update pop is done.
        PopManager.setSoftUpdatePopDone(true)
        // not MainActivity on top: no fetch, the launch pops move on
        NewUserTaskManager.setShowDelay(false)
        assertEquals(listOf("done"), calls)
        // the status is back to 1: nothing more
        NewUserTaskManager.setShowDelay(false)
        assertEquals(listOf("done"), calls)
        page.destroy()
    }
}
