package com.torbedor.app.account

import com.tencent.mmkv.MMKV
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.account.api.account
import com.torbedor.app.net.LocalServer
import com.torbedor.app.net.api.HttpException
import com.torbedor.app.net.api.http
import com.torbedor.mmkvstore.KVStorage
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
class AccountTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        server = LocalServer()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun registeredVisitorIsStoredAndAnnounced() {
        server.answer(
            "/usercenter/visitor/register",
            text = """{"code":0,"msg":"ok","body":{"user_name":"v1001","user_id":"1001","session_id":"s-1","usr":"u-1"}}"""
        )
        val events = mutableListOf<IAccountStatusListener.StatusChangeEvent>()
        val listener = object : IAccountStatusListener {
            override fun onStatusChange(event: IAccountStatusListener.StatusChangeEvent) {
                events += event
            }
        }
        account().addAccountStatusListener(listener)
        account().register()
        account().removeAccountStatusListener(listener)

        assertEquals("v1001", account().name)
        assertFalse(account().isLogin())
        assertEquals(IAccount.AccountStatus.VISITOR, account().status)
        assertEquals(listOf(IAccountStatusListener.StatusChangeEvent.LOGIN), events)
        assertEquals("v1001", KVStorage.obtainSP("plugin_mine_config").getString("mine_user_name", ""))
        assertEquals("s-1", http().getUrlParam("zysid"))
        assertEquals("u-1", http().getUrlParam("usr"))
    }

    @Test
    fun refusedRegistrationKeepsNoName() {
        server.answer("/usercenter/visitor/register", text = """{"code":500,"msg":"busy"}""")
        val error = runCatching { account().register() }.exceptionOrNull()
        assertTrue(error is HttpException)
        assertEquals("", account().name)
    }
}
