/*
 * Opens SettingActivity as a registered visitor, or after signing that visitor in. It checks the
 * cache, recommendation, logout and deregistration rows against stored values and the TestServer.
 * A row is found by its title text through viewWithText, and the title's parent is taken as the
 * whole row. Taps go through tap, so back-to-back taps in one test are not dropped by the
 * quick-click guard.
 */
package com.torbedor.eva.mine.ui.activity

import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.eva.mine.MineProvider
import com.torbedor.eva.mine.startAsAVisitor
import com.torbedor.eva.mine.cancel.AccountOffNoticeActivity
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.signInTheVisitor
import com.torbedor.eva.mine.tap
import com.torbedor.eva.mine.util.FileCacheManager
import com.torbedor.eva.mine.viewWithText
import com.torbedor.utils.TestActivities
import com.torbedor.utils.config.CommonConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startAsAVisitor()
    }

    /**
     * Each call starts a new SettingActivity, so its rows show the state stored at that moment.
     */
    private fun open(): SettingActivity = activities.start(SettingActivity::class.java)

    private fun row(page: SettingActivity, title: String): View = viewWithText(page.window.decorView, title)

    @Test
    fun clearCacheEmptiesTheCacheAndShowsNothingLeft() {
        // Writing 3000 bytes into a cache subfolder makes the shown size non-zero.
        File(app.cacheDir, "img/cover.jpg").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3000))
        val page = open()
        val cacheRow = row(page, "清除缓存").parent as View
        val size = cacheRow.findViewById<TextView>(R.id.id_value)
        // The row shows the total formatted by FileCacheManager.
        assertEquals(FileCacheManager.getTotalCacheSizeString(app), size.text.toString())
        assertNotEquals("0B", size.text.toString())

        tap(cacheRow)
        // The looper is idled until the row shows 0B, and the stored total is then 0.
        idleUntil { size.text.toString() == "0B" }
        assertEquals(0L, FileCacheManager.getTotalCacheSize(app))
        // The cache directory itself stays, and only its contents go.
        assertTrue(app.cacheDir.isDirectory)
        // with nothing cached, only a toast
        tap(cacheRow)
        assertEquals("暂无缓存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recommendationSwitchStoresItsValue() {
        // The switch starts out checked.
        val switch = (row(open(), "个性化推荐").parent as View).let { findSwitch(it) }
        assertTrue(switch.isChecked)
        switch.performClick()
        // Unchecking stores false under PersonRecommend. The default of true passed here would be
        // returned if nothing had been stored.
        assertFalse(CommonConfig.getBoolean("PersonRecommend", true))
        // A newly opened page reads the stored false.
        assertFalse(findSwitch(row(open(), "个性化推荐").parent as View).isChecked)
    }

    private fun findSwitch(rowView: View): Switch {
        val group = rowView as android.view.ViewGroup
        // Only direct children are searched, and single fails if the row has no Switch or more
        // than one.
        return (0 until group.childCount).map(group::getChildAt).filterIsInstance<Switch>().single()
    }

    @Test
    fun logoutAsksAndThenLogsOut() {
        // a visitor has no account actions
        assertEquals(View.GONE, (row(open(), "退出登录").parent as View).visibility)

        // Signing in makes the logout row visible.
        signInTheVisitor()
        val userName = account().name
        val page = open()
        assertEquals(View.VISIBLE, (row(page, "退出登录").parent as View).visibility)
        tap(row(page, "退出登录"))
        // Logging out first asks in an AlertDialog, and the user stays signed in while it shows.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(MineProvider.getBoolean("mine_islogin"))

        // Confirming finishes the page and clears the stored sign-in flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.isFinishing }
        assertFalse(MineProvider.getBoolean("mine_islogin"))
        // this install goes on as a new visitor
        idleUntil { account().name.isNotEmpty() }
        // The new visitor's name differs from the signed-in user's.
        assertNotEquals(userName, account().name)
    }

    @Test
    fun deregistrationOpensItsNoticeAndEndsTheAccount() {
        signInTheVisitor()
        val userId = MineProvider.getString(MineProvider.MINE_UID)
        val page = open()

        // leaving the notice keeps the account and the settings
        tap(row(page, "注销账号"))
        // The tap starts AccountOffNoticeActivity with the user's id as user_id.
        val noticeIntent = shadowOf(app).nextStartedActivity
        assertEquals(AccountOffNoticeActivity::class.java.name, noticeIntent.component!!.className)
        assertEquals(userId, noticeIntent.getStringExtra("user_id"))
        // The notice is built from that intent and finished without being confirmed.
        Robolectric.buildActivity(AccountOffNoticeActivity::class.java, noticeIntent).setup().apply { get().finish() }.pause().stop().destroy()
        assertFalse(page.isFinishing)

        tap(row(page, "注销账号"))
        // In the second round, the notice is started through the rule and confirmed.
        val notice = activities.start(AccountOffNoticeActivity::class.java, shadowOf(app).nextStartedActivity)
        tap(notice.findViewById(R.id.tv_account_off_confirm))
        idleUntil { notice.isFinishing }
        // Confirming closes both the notice and the settings page, and clears the sign-in flag.
        assertTrue(page.isFinishing)
        assertFalse(MineProvider.getBoolean("mine_islogin"))
        // Once the account ends, a new uid is stored that differs from the old one.
        idleUntil { MineProvider.getString(MineProvider.MINE_UID).isNotEmpty() }
        assertNotEquals(userId, MineProvider.getString(MineProvider.MINE_UID))
    }
}
