/*
 * Keeps the account's name, session token, usr, login flags and extras in the "plugin_mine_config"
 * key-value store, and answers the IAccount queries by reading that store on each call.
 * Registering a visitor blocks on one HTTP call, writes the answer in a single commit, then
 * publishes the session and tells listeners. Publishing copies the stored token and usr into
 * UrlParams and makes the HTTP layer rebuild its common parameters. This also runs when the object
 * is first touched, so a session stored by an earlier run goes out with requests right away.
 */
package com.torbedor.app.account

import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.net.UrlParams
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.mmkvstore.KVStorage
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The account, kept in the "plugin_mine_config" store that the web bridge reads the user from.
 */
internal object Account : KVStorage(), IAccount {
    /**
     * Store and key names; the stored values outlive the process, so renaming a key drops what
     * earlier runs saved under it.
     */
    private const val STORE = "plugin_mine_config"
    private const val USER_NAME = "mine_user_name"
    private const val IS_LOGIN = "mine_islogin"
    private const val UID = "mine_user_id"
    private const val STATUS = "mine_user_status"
    private const val TOKEN = "mine_user_token"
    private const val USR = "mine_usr"
    private const val LOGIN_BY = "mine_login_by"
    private const val BALANCE_UPDATE = "mine_balance_update"
    private const val EXTRA_PREFIX = "mine_extra_"

    /** The server's answer to a visitor registration. */
    private class VisitorBean(
        val user_name: String? = null,
        val user_id: String? = null,
        val session_id: String? = null,
        val usr: String? = null,
    )

    /**
     * Copy-on-write, so notifyStatusChange walks a snapshot and a listener may add or remove
     * itself while it is being called.
     */
    private val listeners = CopyOnWriteArrayList<IAccountStatusListener>()

    init {
        publishSession()
    }

    /**
     * A missing name reads as "", never null.
     */
    override fun getName(): String = obtainSP(STORE).getString(USER_NAME, "") ?: ""

    override fun getStatus(): IAccount.AccountStatus =
        if (isLogin()) IAccount.AccountStatus.LOGIN else IAccount.AccountStatus.VISITOR

    /**
     * No stored value gives NONE; a stored string that is not an AccountLoginBy name makes valueOf
     * throw IllegalArgumentException.
     */
    override fun getLoginBy(): IAccount.AccountLoginBy =
        IAccount.AccountLoginBy.valueOf(obtainSP(STORE).getString(LOGIN_BY, null) ?: IAccount.AccountLoginBy.NONE.name)

    override fun isLogin(): Boolean = obtainSP(STORE).getBoolean(IS_LOGIN, false)

    override fun clearBalanceUpdateFlag() {
        doCommit(obtainEditor(STORE).remove(BALANCE_UPDATE), false)
    }

    override fun addAccountStatusListener(listener: IAccountStatusListener) {
        // addIfAbsent keeps one entry per listener, so adding the same one twice still gives one
        // call per event.
        listeners.addIfAbsent(listener)
    }

    override fun removeAccountStatusListener(listener: IAccountStatusListener) {
        listeners.remove(listener)
    }

    override fun setExtra(key: String, value: String) {
        doCommit(obtainEditor(STORE).putString(EXTRA_PREFIX + key, value), false)
    }

    override fun register() {
        val url = http().getHostPath() + "/usercenter/visitor/register"
        // runBlocking holds the calling thread until the call ends; httpGeneric throws on a status
        // of 400 or more or a null body.
        val text = runBlocking { httpGeneric<String>(url) {} }
        // getOrThrow throws the envelope's error or a parse error; a missing body becomes
        // HttpParseException(-1, "empty body").
        val visitor = GenericResult(text, VisitorBean::class.java).getOrThrow()
            ?: throw HttpParseException(-1, "empty body")
        // Missing fields are stored as "", and IS_LOGIN false with LOGIN_BY NONE makes getStatus
        // return VISITOR afterwards.
        doCommit(
            obtainEditor(STORE)
                .putString(USER_NAME, visitor.user_name ?: "")
                .putString(UID, visitor.user_id ?: "")
                .putString(TOKEN, visitor.session_id ?: "")
                .putString(USR, visitor.usr ?: "")
                .putInt(STATUS, 0)
                .putBoolean(IS_LOGIN, false)
                .putString(LOGIN_BY, IAccount.AccountLoginBy.NONE.name),
            true
        )
        // Runs before the listeners, so requests they send already carry the new zysid and usr.
        publishSession()
        notifyStatusChange(IAccountStatusListener.StatusChangeEvent.LOGIN)
    }

    /** Tells the listeners that the account changed: registered, signed in or logged out. */
    fun notifyStatusChange(event: IAccountStatusListener.StatusChangeEvent) {
        // Runs synchronously on the caller's thread; an exception from one listener stops the ones
        // after it.
        listeners.forEach { it.onStatusChange(event) }
    }

    /** The session goes out with every request as the zysid and usr URL parameters. */
    private fun publishSession() {
        val sp = obtainSP(STORE)
        // A missing token becomes "", and AppHttp.commonParams drops empty values, so an
        // unregistered install sends no zysid and no usr.
        UrlParams.zysid = sp.getString(TOKEN, "") ?: ""
        UrlParams.usr = sp.getString(USR, "") ?: ""
        http().notifyUrlParams()
    }
}
