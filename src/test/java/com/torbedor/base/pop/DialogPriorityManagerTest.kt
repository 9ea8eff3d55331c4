/*
 * Tests how DialogPriorityManager orders the small-amount notification and the higher pops. A
 * request made while a blocking type shows is queued. The queue runs only when that type's
 * onDialogDismissed is called, on a later main-thread turn, against the top activity. A queued
 * request is checked again when its turn comes, and it is dropped if its gate is shut or no page
 * is left. A finished host is never queued. State lives in the PopManager and
 * DialogPriorityManager objects and so carries across tests, which is why @After drains both
 * queues.
 */
package com.torbedor.base.pop

import android.app.Activity
import android.os.Looper
import com.torbedor.base.pop.DialogPriorityManager.DialogType
import com.torbedor.utils.ActivityStack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DialogPriorityManagerTest {
    /**
     * A var because one test destroys the page and builds a new one.
     */
    private lateinit var page: ActivityController<Activity>
    /**
     * Each shown request, with the activity its action was given.
     */
    private val shown = mutableListOf<Pair<String, Activity>>()

    @Before
    fun mainPageUp() {
        // ActivityStack must track activities so the manager can find the top page;
        // hasShowMainPage opens the gate that update pops check.
        ActivityStack.getInstance().init(RuntimeEnvironment.getApplication())
        PopManager.hasShowMainPage = true
        page = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun closeAll() {
        // Drain both queues while nothing should show, so no action leaks into the next test.
        page.destroy()
        DialogPriorityManager.onDialogDismissed(DialogType.SMALL_AMOUNT_NOTIFY)
        DialogPriorityManager.onDialogDismissed(DialogType.GLOBAL_POP)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The action receives the activity it runs on, which for a queued request is the top page when
     * its turn comes.
     */
    private fun show(name: String, type: DialogType, host: Activity) =
        DialogPriorityManager.tryShow(type, host) { shown += name to it }

    /** As SmallAmountNotifyDialog marks itself when it shows. */
    private fun smallAmountShows(host: Activity) {
        // Sets both marks a showing notification leaves: PopManager's flag and the manager's
        // record of the showing type and host.
        PopManager.setSmallAmountNotifyShowing(true)
        DialogPriorityManager.markDialogShowing(DialogType.SMALL_AMOUNT_NOTIFY, host)
    }

    @Test
    fun aHigherPopWaitsForTheSmallAmountNotifyAndShowsOnTheTopPageWhenItCloses() {
        val host = page.get()
        smallAmountShows(host)

        show("global", DialogType.GLOBAL_POP, host)
        idle()
        assertEquals(emptyList<Pair<String, Activity>>(), shown)

        // Dismissing the notification also clears PopManager's showing flag, which is checked at
        // the end.
        DialogPriorityManager.onDialogDismissed(DialogType.SMALL_AMOUNT_NOTIFY)
        // The queued pop runs on a later main-thread turn, with the top page.
        assertEquals(emptyList<Pair<String, Activity>>(), shown)
        idle()
        assertEquals(listOf("global" to host), shown)
        assertEquals(false, PopManager.isSmallAmountNotifyShowing())
    }

    @Test
    fun aQueuedPopIsCheckedAgainWhenItsTurnComes() {
        val host = page.get()
        smallAmountShows(host)
        // the update pop's own gate is shut (no main page yet) and stays shut
        PopManager.hasShowMainPage = false
        // Queued behind the notification; when the queue runs, the gate is checked again, is still
        // shut, and nothing shows.
        show("update", DialogType.SOFT_UPDATE, host)
        DialogPriorityManager.onDialogDismissed(DialogType.SMALL_AMOUNT_NOTIFY)
        idle()
        assertTrue(shown.isEmpty())
    }

    @Test
    fun theSmallAmountNotifyWaitsForAHigherPopAndOnlyItsDismissRunsTheQueue() {
        val host = page.get()
        // Records a global pop as showing on host, which blocks the notification.
        DialogPriorityManager.setGlobalPopShowing(true, host)

        show("small", DialogType.SMALL_AMOUNT_NOTIFY, host)
        // Clearing the flag alone leaves the queued notification waiting.
        DialogPriorityManager.setGlobalPopShowing(false)
        idle()
        assertEquals(emptyList<Pair<String, Activity>>(), shown)

        // Only this dismiss drains the queue; the notification then shows on host, which is still
        // the top page.
        DialogPriorityManager.onDialogDismissed(DialogType.GLOBAL_POP)
        idle()
        assertEquals(listOf("small" to host), shown)
    }

    @Test
    fun aQueuedPopIsDroppedWhenNoPageIsLeftAndADeadHostIsNeverQueued() {
        val host = page.get()
        DialogPriorityManager.setGlobalPopShowing(true, host)
        show("small", DialogType.SMALL_AMOUNT_NOTIFY, host)

        // With the only page destroyed, the queued request has no page to run on and is dropped.
        page.destroy()
        DialogPriorityManager.onDialogDismissed(DialogType.GLOBAL_POP)
        idle()
        assertTrue(shown.isEmpty())

        // A new page and another dismiss: the dropped request stays gone.
        page = Robolectric.buildActivity(Activity::class.java).setup()
        // The dropped request is not kept for a page that appears later.
        DialogPriorityManager.onDialogDismissed(DialogType.GLOBAL_POP)
        idle()
        assertTrue(shown.isEmpty())

        val finished = Robolectric.buildActivity(Activity::class.java).setup()
        finished.get().finish()
        // The host is already finished, so the request is neither shown nor queued, and the
        // dismiss that follows has nothing to run.
        show("global", DialogType.GLOBAL_POP, finished.get())
        DialogPriorityManager.onDialogDismissed(DialogType.SMALL_AMOUNT_NOTIFY)
        idle()
        assertTrue(shown.isEmpty())
        // Destroyed so the finished activity does not stay in the activity stack.
        finished.destroy()
    }
}
