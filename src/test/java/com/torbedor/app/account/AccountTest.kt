/*
 * Runs account registration against a TestServer that is started fresh for each test, with
 * Robolectric supplying the application. One test registers a visitor and checks its name, its
 * status, the single event announced, the stored name and that later requests carry its session.
 * The other points the host at a missing path and checks that a failed registration leaves no
 * name.
 */
package com.torbedor.app.account

import com.alibaba.fastjson.JSONObject
import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.account.api.account
import com.torbedor.app.net.HOST_PROPERTY
import com.torbedor.app.net.TestServer
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpException
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.mmkvstore.KVStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val server = TestServer()

    @Before
    fun setUp() {
        // MMKV must be initialised with a context before use, and this runs before every test.
        MMKV.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun registeredVisitorIsStoredAndAnnounced() {
        val events = mutableListOf<IAccountStatusListener.StatusChangeEvent>()
        val listener = object : IAccountStatusListener {
            override fun onStatusChange(event: IAccountStatusListener.StatusChangeEvent) {
                events += event
            }
        }
        account().addAccountStatusListener(listener)
        account().register()
        // The listener is removed before the second register below, so events holds only what the
        // first registration announced.
        account().removeAccountStatusListener(listener)

        val name = account().name
        assertTrue(name.isNotEmpty())
        // A registered visitor does not count as logged in, yet registration still announced a
        // LOGIN event.
        assertFalse(account().isLogin())
        assertEquals(IAccount.AccountStatus.VISITOR, account().status)
        assertEquals(listOf(IAccountStatusListener.StatusChangeEvent.LOGIN), events)
        assertEquals(name, KVStorage.obtainSP("plugin_mine_config").getString("mine_user_name", ""))

        // the session now goes with every request: the server signs this visitor's user
        val sign = runBlocking { httpGeneric<String>(http().getHostPath() + "/welfare_api/client/user/sign") {} }
        assertEquals(http().getUrlParam("usr"), GenericResult(sign, JSONObject::class.java).getOrThrow().getString("sign_res"))
        // and registering again keeps the visitor
        account().register()
        assertEquals(name, account().name)
    }

    @Test
    fun failedRegistrationKeepsNoName() {
        // the server answers 404 for paths it doesn't have
        System.setProperty(HOST_PROPERTY, server.baseUrl + "/gone")
        // A failed register throws rather than returning, and runCatching keeps the exception so
        // that its type and the empty name can both be checked.
        val error = runCatching { account().register() }.exceptionOrNull()
        assertTrue(error is HttpException)
        assertEquals("", account().name)
    }
}
