/*
 * Runs the mine module against the TestServer rule, starting each test as a freshly registered
 * visitor. One test opens the mine tab fragment from the router, signs in from it and opens
 * settings. Another checks cash and privilege requests against the server, and a third starts the
 * APP module with a fake main provider. Sign-in, cash and privilege all go through the server
 * rule, so the assertions read what that server returns.
 */
package com.torbedor.eva.mine

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.account
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.UrlParams
import com.torbedor.app.net.api.HttpException
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.app.net.idleUntil
import com.torbedor.base.bean.PrivilegeInfo
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.base.bean.updatePrivilegeInfo
import com.torbedor.base.router.mine
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.activity.SettingActivity
import com.torbedor.router.api.Router
import com.torbedor.router.api.putTestProvider
import com.torbedor.router.api.removeTestProvider
import com.torbedor.tripartite.login.SignInService
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.TestActivities
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule
    val server = TestServer()

    @get:Rule
    val activities = TestActivities()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        startAsAVisitor()
    }

    @Test
    fun mineTabShowsTheVisitorSignsInAndOpensSettings() {
        val activity = activities.start(AppCompatActivity::class.java)
        val tab = Router.getInstance().getFragment("/main/mine/mine/shortvideo_minepage")!!
        // commitNow adds the fragment synchronously, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()

        val page = tab.requireView()
        val name = page.findViewById<TextView>(R.id.tv_mine_name)
        // The visitor's id is read from the values that MineProvider stores.
        val userId = MineProvider.getString(MineProvider.MINE_UID)
        assertEquals("游客", name.text.toString())
        assertEquals("ID：$userId", page.findViewById<TextView>(R.id.tv_mine_id).text.toString())

        // 登录 signs this install's visitor in by phone: its id, a name of its own, and no 登录 any more
        tap(page.findViewById(R.id.tv_mine_login))
        // The new name is 用户 followed by the id's last four characters, so id 100123456 gives
        // 用户3456.
        idleUntil { name.text.toString() == "用户" + userId.takeLast(4) }
        assertEquals(IAccount.AccountLoginBy.PHONE, account().loginBy)
        assertEquals("ID：$userId", page.findViewById<TextView>(R.id.tv_mine_id).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_mine_login).visibility)

        tap(page.findViewById(R.id.tv_mine_setting))
        // The settings tap starts SettingActivity, which the test checks through the next intent
        // the application recorded.
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun savedCashAndPrivilegeComeFromTheServer() {
        // the visitor claims the small-amount task's first step: 30 fen
        runBlocking {
            // runBlocking makes the claim finish before the cash is read.
            httpGeneric<String>(http().getHostPath() + "/welfare_api/client/task/app/task/draw_gift") {
                method = Method.POST
                postBody = mapOf("task_id" to "t100", "act_id" to "act10")
            }
        }
        var cash: VirtualAccountBean? = null
        // The balance arrives through the success callback, and the looper is idled until it is
        // set.
        mine().getVirtualMoneyInfo({ cash = it }, {})
        idleUntil { cash != null }
        // The 30 fen claimed above is in the small account.
        assertEquals(30L, cash!!.smallAccountAmount)

        // a stored VIP is refreshed from the server, where nobody has paid
        account().updatePrivilegeInfo(PrivilegeInfo().apply { status = 1 })
        // The server's answer replaces the stored status 1, so isVip turns false.
        mine().getPrivilegeInfo()
        idleUntil { account().getPrivilegeInfo()?.isVip == false }

        // a session the server doesn't know is refused
        UrlParams.zysid = "unknown"
        // notifyUrlParams makes the changed zysid go out with the next request.
        http().notifyUrlParams()
        var failure: Any? = null
        mine().getVirtualMoneyInfo({}, { failure = it })
        idleUntil { failure != null }
        // The refusal reaches the failure callback as an HttpException.
        assertTrue(failure is HttpException)
    }

    @Test
    fun moduleStartTakesItsContextAndRegistersWithWeChatOnceThePrivacyIsAgreed() {
        // The fake main provider answers true to isPrivacyAgreed and null to anything else.
        val main = Proxy.newProxyInstance(IMainProvider::class.java.classLoader, arrayOf(IMainProvider::class.java)) { _, method, _ ->
            if (method.name == "isPrivacyAgreed") true else null
        }
        putTestProvider(IMainProvider.PATH, main)
        try {
            val module = APP()
            // attach is called before onCreate, the order the platform uses, so the module takes
            // its context and then runs its start-up.
            module.attach(app)
            module.onCreate()
            assertSame(module, APP.getContext())
            assertSame(module, ContextUtils.getContext())
            // The module's context resolves this module's resources.
            assertEquals("短剧", ContextUtils.getContext().getString(R.string.app_name))
            assertTrue(SignInService.isWeChatRegistered)
        } finally {
            removeTestProvider(IMainProvider.PATH)
            ContextUtils.init(app)
        }
    }
}
