package com.torbedor.app.shortvideo.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.idleUntil
import com.torbedor.app.shortvideo.R
import com.torbedor.app.shortvideo.init.AppInitializer
import com.torbedor.app.shortvideo.provider.ab.ABConfig
import com.torbedor.base.PageRecordSp
import com.torbedor.base.pop.PopManager
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.main.impl.adapter.MainPagerAdapter
import com.torbedor.eva.main.impl.config.UserConfig
import com.torbedor.eva.main.impl.halflogin.HalfLoginManager
import com.torbedor.eva.main.impl.view.BottomTabView
import com.torbedor.eva.main.impl.view.VerifyCheckDialog
import com.torbedor.eva.mine.ui.fragment.mine2.MineFrag
import com.torbedor.eva.mine.MineProvider
import com.torbedor.eva.mine.tap
import com.torbedor.eva.mine.ui.activity.SettingActivity
import com.torbedor.eva.mine.ui.activity.TeenagerActivity
import com.torbedor.eva.mine.viewWithText
import com.torbedor.eva.mine.ui.softupdate.SoftUpdate
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.shortplay.collect.ui.PlayCollectTabFragment
import com.torbedor.shortplay.collect.ui.ShortVideoCollectPageFragment
import com.torbedor.shortplay.player.PlayerPages
import com.torbedor.shortplay.player.drag
import com.torbedor.shortplay.player.playing
import com.torbedor.shortplay.player.settle
import com.torbedor.shortplay.player.ui.activity.EpisodesSetPlayActivity
import com.torbedor.shortplay.player.ui.fragment.EpisodesDetailsFeedFragment
import com.torbedor.shortplay.player.ui.fragment.RecommendFeedFragment
import com.torbedor.shortplay.player.ui.fragment.theader_page.TeenagerContentStoreFrag
import com.torbedor.shortplay.player.ui.fragment.theader_page.TheaterContentGroupFrag
import com.torbedor.utils.initTestApp
import com.torbedor.utils.livedatabus.LiveDataBus
import com.torbedor.web.business.business.welfarecenter.IncentiveCenterFragment
import com.torbedor.web.business.utils.ThirdWebUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = TestServer()

    /** The activities a test starts; the player pages among them pause the small-amount notice, which is reset after them. */
    @get:Rule
    val pages = PlayerPages()
    private val activities = pages.activities

    private val app = initTestApp()
    private val tabs = listOf(R.id.tab_rec_container, R.id.tab_theater_container, R.id.tab_welfare_container, R.id.tab_collect_container, R.id.tab_mine_container)

    /** The launch pops' state as a new process has it, before and after (other tests of this JVM share it). */
    @Before
    @After
    fun freshProcess() {
        SoftUpdate.dialog?.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        SoftUpdate.isRequesting.set(false)
        SmallAmountNotifyManager.release()
        SmallAmountNotifyManager.onActivityResume()
        PopManager.isSmallAmountNotifyShowing = false
        PopManager.hasShowMainPage = false
        PopManager.setSoftUpdatePopDone(false)
        NewUserTaskManager.setToufangRequestStatus(1)
        NewUserTaskManager.setHasResolveTF(false)
        mapOf("isSuccess" to -1, "hasShowed" to false, "isDelay" to true).forEach { (name, value) ->
            NewUserTaskManager.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(NewUserTaskManager, value)
        }
        // the small-amount notice shown last, which holds the next one back for seconds of the wall clock
        SmallAmountNotifyManager.javaClass.getDeclaredField("lastShowTimeMillis").apply { isAccessible = true }.set(SmallAmountNotifyManager, 0L)
        LiveDataBus.get().with(AppInitializer.KEY_FIRST_VISITOR_INFO).value = null
        ThirdWebUtil.behaviorResult = ""
    }

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity =
        activities.start(MainActivity::class.java, intent)

    /** Started once privacy was agreed on an earlier start, then past the splash ad (5 s from the launcher) and its fade. */
    private fun launchAgreed(intent: Intent? = null): MainActivity {
        UserConfig.isPrivacyAgreed = true
        UserConfig.isNetworkAllowed = true
        return (if (intent == null) launch() else launch(intent)).also { passTime(6100) }
    }

    /** Started and agreed to; the visitor's registration fetches its A/B groups (the stand-in puts every visitor in the half-login one). */
    private fun launchInTheHalfLoginGroup(): MainActivity =
        launch().also { tap(dialog(), R.id.agree); idleUntil { ABConfig.isShowHalfLoginDialog() } }

    private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun tap(root: View, id: Int) = root.findViewById<View>(id).performClick()

    /** A tab of the tab bar; a dialog it opens counts itself once shown. */
    private fun tap(activity: MainActivity, id: Int) {
        tap(activity.window.decorView, id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.pager() = findViewById<ViewPager2>(R.id.main_view_pager)

    private fun MainActivity.page(position: Int) = (pager().adapter as MainPagerAdapter).getFragment(position)

    private fun MainActivity.newIntent(intent: Intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(this, intent)
        passTime(600)
    }

    @Test
    fun theFirstStartAsksForPrivacyAndAgreeingLeadsToTheFiveTabsAndTheVisitor() {
        val activity = launch()
        assertEquals("个人信息保护指引", dialog().findViewById<TextView>(R.id.tv_privacy_title).text.toString())
        assertFalse(UserConfig.isPrivacyAgreed)

        tap(dialog(), R.id.agree)
        passTime(1100)
        assertTrue(UserConfig.isPrivacyAgreed)
        assertEquals(null, activity.findViewById<View>(R.id.id_welcome))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tab_bottom_container).visibility)
        assertEquals(5, activity.pager().adapter!!.itemCount)
        // the visitor is registered, and the feed's wait for it ends
        idleUntil { LiveDataBus.get().with(AppInitializer.KEY_FIRST_VISITOR_INFO).value == "1" }
        assertTrue(account().name.isNotEmpty())
    }

    @Test
    fun refusingShowsTheRetryDialogWhoseAgreeLeadsIn() {
        val activity = launch()
        tap(dialog(), R.id.disagree)
        assertEquals("温馨提示", dialog().findViewById<TextView>(R.id.tv_privacy_title).text.toString())
        assertTrue(UserConfig.isPrivacyDisagreed)

        tap(dialog(), R.id.agree)
        passTime(1100)
        assertTrue(UserConfig.isPrivacyAgreed)
        assertEquals(null, activity.findViewById<View>(R.id.id_welcome))
        // the next start, agreed after a refusal, runs the agreement's start again and forgets the refusal
        launch()
        assertFalse(UserConfig.isPrivacyDisagreed)
    }

    @Test
    fun refusingTwiceClosesTheApp() {
        val activity = launch()
        tap(dialog(), R.id.disagree)
        tap(dialog(), R.id.disagree)
        assertTrue(activity.isFinishing)
        assertFalse(UserConfig.isPrivacyAgreed)
    }

    @Test
    fun aStartOnceAgreedOpensWithTheSplashAdThenTheMainPage() {
        UserConfig.isPrivacyAgreed = true
        val activity = launch()
        passTime(1000)
        viewWithText(activity.findViewById(R.id.id_welcome), "广告")
        assertFalse(PopManager.hasShowMainPage)
        // the ad's 5 s, then the splash fades out
        passTime(5100)
        assertEquals(null, activity.findViewById<View>(R.id.id_welcome))
        assertTrue(PopManager.hasShowMainPage)
    }

    @Test
    fun eachTabShowsItsPage() {
        val activity = launchAgreed()
        val floats = activity.window.decorView.findViewWithTag<View>("tag_main_float_parent")
        tabs.forEachIndexed { position, tab ->
            tap(activity, tab)
            assertEquals(position, activity.pager().currentItem)
            assertEquals(position, PageRecordSp.getInt("MAIN_ACTIVITY_TAB_POS", -1))
            // the floats stay off the welfare and mine tabs
            assertEquals(position == 2 || position == 4, floats.visibility == View.GONE)
        }
        assertTrue(activity.page(0) is PlayCollectTabFragment)
        assertTrue(activity.page(1) is TheaterContentGroupFrag)
        assertTrue(activity.page(2) is IncentiveCenterFragment)
        assertTrue(activity.page(3) is ShortVideoCollectPageFragment)
        assertTrue(activity.page(4) is MineFrag)
    }

    @Test
    fun intentsOpenTheirTabs() {
        val activity = launchAgreed(MainActivity.goTheaterTabIntent(app, navTheaterTopOne = "hot"))
        assertEquals(1, activity.pager().currentItem)

        activity.newIntent(MainActivity.getIntent(app, MainActivity.NavBottom.MINE.value))
        assertEquals(4, activity.pager().currentItem)
        activity.newIntent(MainActivity.getIntent(app, MainActivity.NavBottom.BENEFITS.value).putExtra(MainActivity.KEY_RED_OPEN, true))
        assertEquals(2, activity.pager().currentItem)
        // the home tab's theater top tab ("daishu://toTheater") is the theater
        activity.newIntent(MainActivity.getIntent(app, MainActivity.NavBottom.HOME.value, MainActivity.NavHomeTop.toTheater.name))
        assertEquals(1, activity.pager().currentItem)
        activity.newIntent(MainActivity.getIntent(app, MainActivity.NavBottom.HOME.value))
        assertEquals(0, activity.pager().currentItem)
        // no tab is named 3 (collect) in intents
        activity.newIntent(MainActivity.getIntent(app, 3))
        assertEquals(0, activity.pager().currentItem)
    }

    @Test
    fun theProvidersTabChangeHandsItsBundleToTheTab() {
        val activity = launchAgreed()
        val bundle = Bundle().apply { putString("THEATER_PAGE_NAV_TOP_ONE_TAB_KEY", "hot") }
        IMainProvider.insOrNull()!!.changeTab(1, bundle)
        assertEquals(1, activity.pager().currentItem)
        assertEquals("hot", activity.page(1)!!.arguments?.getString("THEATER_PAGE_NAV_TOP_ONE_TAB_KEY"))
    }

    @Test
    fun backGoesHomeFirstAndTwiceOnHomeLeaves() {
        val activity = launchAgreed()
        tap(activity, R.id.tab_mine_container)
        activity.onBackPressed()
        assertEquals(0, activity.pager().currentItem)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** The page [root]'s tap on [text] opens, started as Android would. */
    private inline fun <reified T : Activity> open(root: View, text: String): T {
        tap(viewWithText(root, text))
        return activities.start(T::class.java, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theTeenagerPageFromSettingsTurnsTeenagerModeOnAndOff() {
        val settings = activities.start(SettingActivity::class.java)
        val off = open<TeenagerActivity>(settings.window.decorView, "青少年模式")
        assertEquals("青少年模式未开启", viewWithText(off.window.decorView, "青少年模式未开启").text)
        tap(viewWithText(off.window.decorView, "开启青少年模式"))
        // the main page starts anew, with the teenager pages and no tab bar
        val restart = shadowOf(app).nextStartedActivity
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val teenager = launchAgreed(restart)
        assertEquals(View.GONE, teenager.findViewById<View>(R.id.tab_bottom_container).visibility)
        assertTrue(teenager.page(1) is TeenagerContentStoreFrag)

        val on = open<TeenagerActivity>(teenager.page(0)!!.requireView(), "青少年模式")
        tap(viewWithText(on.window.decorView, "关闭青少年模式"))
        val main = launchAgreed(shadowOf(app).nextStartedActivity)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tab_bottom_container).visibility)
        assertTrue(main.page(0) is PlayCollectTabFragment)
    }

    @Test
    fun theHalfLoginOpensOnCollectAndMineForAVisitorInItsGroupTwiceADay() {
        val activity = launchInTheHalfLoginGroup()
        tap(activity, R.id.tab_welfare_container)
        assertFalse(HalfLoginManager.isShowing())

        tap(activity, R.id.tab_collect_container)
        assertTrue(HalfLoginManager.isShowing())
        // closed (its dismissal is heard a message later), then asked again on mine
        HalfLoginManager.dismiss()
        passTime(0)
        tap(activity, R.id.tab_mine_container)
        assertTrue(HalfLoginManager.isShowing())
        HalfLoginManager.dismiss()
        tap(activity, R.id.tab_collect_container)
        assertFalse(HalfLoginManager.isShowing())
    }

    @Test
    fun signingInFromTheHalfLoginShowsTheUserOnMineUntilLogoutInSettings() {
        val activity = launchInTheHalfLoginGroup()
        tap(activity, R.id.tab_mine_container)
        // login unchecked: the consent sheet first; agreeing there signs this install's visitor in by WeChat
        val halfLogin = dialog()
        tap(halfLogin, R.id.li_login_wx)
        assertTrue(ShadowDialog.getLatestDialog() is VerifyCheckDialog)
        viewWithText(dialog(), "同意并登录").performClick()
        idleUntil { !HalfLoginManager.isShowing() }
        assertTrue(halfLogin.findViewById<CheckBox>(R.id.check_agree_privacy).isChecked)
        val mine = activity.page(4)!!.requireView()
        val name = mine.findViewById<TextView>(R.id.tv_mine_name)
        idleUntil { name.text.toString() == "用户" + MineProvider.getString(MineProvider.MINE_UID).takeLast(4) }
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_mine_login).visibility)
        assertEquals(IAccount.AccountLoginBy.WECHAT, account().loginBy)

        // settings offer deregistration and logout; logging out makes this install a visitor again
        tap(mine.findViewById(R.id.tv_mine_setting))
        val settings = activities.start(SettingActivity::class.java, shadowOf(app).nextStartedActivity)
        viewWithText(settings.window.decorView, "注销账号")
        tap(viewWithText(settings.window.decorView, "退出登录"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { settings.isFinishing && name.text.toString() == "游客" }
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.tv_mine_login).visibility)
    }

    @Test
    fun theUpdatePopComesFirstThenTheNewUserGift() {
        launch()
        tap(dialog(), R.id.agree)
        // the launch check shows its pop a second after the answer
        idleUntil { passTime(100); dialog().findViewById<View>(R.id.tv_update_now) != null }
        tap(dialog(), R.id.iv_close)
        // a user who came without a campaign gets the gift half a minute after the update pop
        passTime(29_000)
        assertFalse(newUserGiftShown())
        idleUntil { passTime(1000); newUserGiftShown() }
    }

    @Test
    fun theHomeTabPlaysTheServersDramasAndAnEpisodesEndOpensItsPlayerAfterTheUpdatePop() {
        val activity = launch()
        tap(dialog(), R.id.agree)
        // the guest's recommend feed waits for the visitor's registration, then plays the server's dramas
        val home = activity.page(0) as PlayCollectTabFragment
        idleUntil { home.childFragmentManager.fragments.isNotEmpty() }
        val page = (home.childFragmentManager.fragments.single() as RecommendFeedFragment).videoSceneview!!.pageView()
        settle { page.playing() != null }
        assertEquals("1001-1", page.playing()!!.vid)
        assertEquals("Return of the Heiress", page.findViewById<TextView>(R.id.tv_play_name).text.toString())
        // the home tab records its top tab shown, which the player reads when it goes back
        assertEquals(0, PageRecordSp.getInt("PLAY_COLLECT_TAB_FRAGMENT_TAB_POS", -1))
        // the update pop is closed: an episode's end no longer waits for it
        settle { dialog().findViewById<View>(R.id.tv_update_now) != null }
        tap(dialog(), R.id.iv_close)
        // episode 1 (62 s) ends: the drama's player opens at the next episode
        settle(stepMs = 1000) { playerOpened() }
        val intent = shadowOf(app).nextStartedActivity
        val player = activities.start(EpisodesSetPlayActivity::class.java, intent)
        val episodes = (player.supportFragmentManager.fragments.single() as EpisodesDetailsFeedFragment).videoSceneview!!.pageView()
        settle { episodes.playing()?.vid == "1001-2" }
    }

    @Test
    fun aDragAlongTheTabBarSeeksTheHomeFeedsEpisode() {
        val activity = launchAgreed()
        val home = activity.page(0) as PlayCollectTabFragment
        idleUntil { home.childFragmentManager.fragments.isNotEmpty() }
        val page = (home.childFragmentManager.fragments.single() as RecommendFeedFragment).videoSceneview!!.pageView()
        // the seek bar learns the episode's length (62 s) from its first progress report
        val bar = { (page.currentChildManager?.view as? ViewGroup)?.children?.filterIsInstance<SeekBar>()?.singleOrNull() }
        settle { page.playing() != null && bar()?.max == 62_000 }
        val tabBar = generateSequence(activity.findViewById<View>(R.id.tab_rec_container).parent) { it.parent }.filterIsInstance<BottomTabView>().first()
        drag(tabBar, tabBar.width * 3 / 4f)
        assertTrue(page.getPlayer()!!.currentPosition in 40_000..56_000)
    }

    /** The episode player is the next activity started; others started before it (the permission request) are passed over. */
    private fun playerOpened(): Boolean {
        val started = shadowOf(app)
        while (true) {
            val next = started.peekNextStartedActivity() ?: return false
            if (next.component?.className == EpisodesSetPlayActivity::class.java.name) return true
            started.nextStartedActivity
        }
    }

    private fun newUserGiftShown(): Boolean = dialog().findViewById<View>(R.id.red_package_close_iv) != null
}
