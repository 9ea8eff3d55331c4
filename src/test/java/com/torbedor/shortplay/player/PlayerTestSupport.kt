package com.torbedor.shortplay.player

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.torbedor.app.account.api.account
import com.torbedor.app.net.idleUntil
import com.torbedor.app.vod.scene.data.model.EXTRA_VIDEO_MODEL
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.base.EvaActivity
import com.torbedor.base.pop.PopManager
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.router.api.Router
import com.torbedor.utils.TestActivities
import com.torbedor.utils.initTestApp
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app started and registered as a visitor with the server stand-in; no main page is up, so
 * the pops that wait for it (the small-amount notice) stay away.
 */
fun startAsVisitor() {
    initTestApp()
    PopManager.hasShowMainPage = false
    account().register()
}

/**
 * `@get:Rule val pages = PlayerPages()`: the activities a test starts through [activities] end
 * after it (a gold egg's reward left open is closed first, as a user closes it); then the dialogs they left open
 * are closed and the small-amount notice, which the player pages pause, is as at the app's start, so nothing carries over to the next test.
 */
class PlayerPages : TestRule {
    val activities = TestActivities()

    private val pops = object : ExternalResource() {
        override fun after() {
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
            SmallAmountNotifyManager.release()
            SmallAmountNotifyManager.onActivityResume()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private val egg = object : ExternalResource() {
        override fun after() = closeGoldEgg()
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(pops).around(activities).around(egg).apply(base, description)
}

/** Closes the gold egg's reward when it shows: it opens after 5 s of watching and holds the player while it shows. */
fun closeGoldEgg() {
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(com.torbedor.incentive.redpackage.R.id.exit)?.performClick()
}

/** Runs the main looper [stepMs] of its clock at a time until [done] (requests run meanwhile). */
fun settle(stepMs: Long = 100, done: () -> Boolean) = idleUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    done()
}

/** The page routed at [path], shown in an activity as the main page shows its tabs. */
fun TestActivities.showPage(path: String): Fragment {
    val page = Router.getInstance().getFragment(path)!!
    start(EvaActivity::class.java).supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
    return page
}

/** The episode the page view is playing; null when it plays none. */
fun ShortVideoPageView.playing(): VideoModel? =
    controller().videoView()?.dataSource?.getExtra(EXTRA_VIDEO_MODEL, VideoModel::class.java)?.takeIf { getPlayer()?.isPlaying() == true }

/** A finger put down at [view]'s left, moved to [toX] and lifted there, the touches handed to the view as Android does. */
fun drag(view: View, toX: Float) {
    val time = SystemClock.uptimeMillis()
    for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
    }
}
