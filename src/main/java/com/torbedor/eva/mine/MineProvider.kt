package com.torbedor.eva.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.torbedor.app.account.Account
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.account.api.account
import com.torbedor.app.net.UrlParams
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.app.track.ITrackable
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.PlayHistory
import com.torbedor.base.bean.PrivilegeInfo
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.bean.updatePrivilegeInfo
import com.torbedor.base.observer.LikeOrCollectObserver
import com.torbedor.base.router.IMine
import com.torbedor.base.router.ProviderLoginCallback
import com.torbedor.base.utils.AppKt
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.activity.TeenagerActivity
import com.torbedor.eva.mine.ui.softupdate.SoftUpdate
import com.torbedor.mmkvstore.KVStorage
import com.torbedor.router.annotation.Provider
import com.torbedor.tripartite.login.SignInService
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The mine module's services. The account lives in the "plugin_mine_config" store, under the keys
 * the web bridge reads back; sign-in goes through the sign-in service.
 */
@Provider(path = IMine.PATH)
class MineProvider : IMine {

    companion object {
        private const val TAG = "MineProvider"
        private const val STORE = "plugin_mine_config"
        private const val HISTORY_STORE = "mine_play_history"
        private const val MINE_AVATAR = "mine_user_avatar"
        const val MINE_USER_NAME = "mine_user_name"
        const val MINE_NICK = "mine_nick"
        const val MINE_IS_LOGIN = "mine_islogin"
        const val MINE_UID = "mine_user_id"
        private const val MINE_ZYEID = "mine_zyeid"
        private const val MINE_STATUS = "mine_user_status"
        private const val MINE_TOKEN = "mine_user_token"

        /** The account's signed user and how it logged in (app.account.Account's keys). */
        private const val MINE_USR = "mine_usr"
        private const val MINE_LOGIN_BY = "mine_login_by"

        private const val PRIVILEGE_PATH = "/usercenter/user/privilege"
        private const val VIRTUAL_ACCOUNT_PATH = "/welfare_api/client/user/virtual_account"

        @JvmStatic
        fun getBoolean(key: String): Boolean = KVStorage.obtainSP(STORE).getBoolean(key, false)

        @JvmStatic
        fun getString(key: String): String = KVStorage.obtainSP(STORE).getString(key, "") ?: ""

        /**
         * Keeps [user], a sign-in's answer (avatar, name, nick, status, session_id, zyeid, user_id
         * and login_by: PHONE or WECHAT), as the logged-in account; its session goes out with the
         * requests from now on, and the account's listeners hear of the login.
         */
        fun saveUser(user: JSONObject) {
            KVStorage.doCommit(
                KVStorage.obtainEditor(STORE)
                    .putString(MINE_AVATAR, user.optString("avatar"))
                    .putString(MINE_USER_NAME, user.optString("name"))
                    .putString(MINE_NICK, user.optString("nick"))
                    .putInt(MINE_STATUS, user.optInt("status"))
                    .putString(MINE_TOKEN, user.optString("session_id"))
                    .putString(MINE_ZYEID, user.optString("zyeid"))
                    .putString(MINE_UID, user.optString("user_id"))
                    .putString(MINE_LOGIN_BY, user.optString("login_by", IAccount.AccountLoginBy.PHONE.name))
                    .putBoolean(MINE_IS_LOGIN, true),
                true
            )
            publishSession(user.optString("session_id"), getString(MINE_USR))
            Account.notifyStatusChange(IAccountStatusListener.StatusChangeEvent.LOGIN)
        }

        private fun publishSession(session: String, usr: String) {
            UrlParams.zysid = session
            UrlParams.usr = usr
            http().notifyUrlParams()
        }
    }

    override fun checkUpdateOnLaunchWithCallback(track: ITrackable, onComplete: () -> Unit) {
        SoftUpdate.checkUpdateOnLaunchWithCallback(track, onComplete)
    }

    override fun requestSoftUpdate(track: ITrackable) {
        SoftUpdate.requestSoftUpdate(track)
    }

    /** Nothing of this module waits on the back key outside its own screens. */
    override fun onBackPressed(): Boolean = false

    override fun getPrivilegeInfo() {
        AppKt.scope().launch {
            runCatching { fetch(http().getHostPath() + PRIVILEGE_PATH, PrivilegeInfo::class.java) }
                .onSuccess { info -> info?.let { account().updatePrivilegeInfo(it) } }
                .onFailure { LOG.E(TAG, "getPrivilegeInfo: ${it.message}") }
        }
    }

    override fun jumpToLogin(bundle: Bundle, needUserInfo: Boolean, callback: ProviderLoginCallback) {
        signIn(bundle) { callback.onLoginResult(it) }
    }

    override fun jumpToLogin(bundle: Bundle, needUserInfo: Boolean, callback: (Boolean) -> Unit) {
        signIn(bundle) { callback(it != null) }
    }

    override fun jumpToLogin(source: Int) {
        signIn(Bundle()) {}
    }

    /**
     * The sign-in service's page, by WeChat when [bundle]'s loginType is 1 (the half-login's), else
     * by phone; a signed-in user is kept, otherwise the user is told why not.
     */
    private fun signIn(bundle: Bundle, onResult: (JSONObject?) -> Unit) {
        val context = ActivityStack.getInstance().topActivity ?: ContextUtils.getContext()
        SignInService.signIn(context, bundle.getInt("loginType") == 1) { user ->
            if (user != null) saveUser(user) else ToastUtil.showShort(context.getString(R.string.login_unavailable))
            onResult(user)
        }
    }

    /** Opens the teenager-mode page, which turns the mode on or off. */
    override fun enterTeenagerActivity() {
        val context = ActivityStack.getInstance().topActivity ?: ContextUtils.getContext()
        val intent = Intent(context, TeenagerActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Forgets the signed-in user, then registers this install as a visitor again. */
    override fun logout() {
        KVStorage.doCommit(
            KVStorage.obtainEditor(STORE)
                .remove(MINE_AVATAR).remove(MINE_USER_NAME).remove(MINE_NICK).remove(MINE_ZYEID)
                .remove(MINE_UID).remove(MINE_TOKEN).remove(MINE_USR)
                .putInt(MINE_STATUS, 0)
                .putString(MINE_LOGIN_BY, IAccount.AccountLoginBy.NONE.name)
                .putBoolean(MINE_IS_LOGIN, false),
            true
        )
        account().updatePrivilegeInfo(PrivilegeInfo())
        publishSession("", "")
        Account.notifyStatusChange(IAccountStatusListener.StatusChangeEvent.LOGOUT)
        AppKt.scope().launch(Dispatchers.IO) {
            runCatching { account().register() }.onFailure { LOG.E(TAG, "register after logout: ${it.message}") }
        }
    }

    /** Tells the open pages that [video]'s drama was collected ([type] 1) or uncollected. */
    override fun handleVideoCollect(type: Int, video: VideoModel) {
        LikeOrCollectObserver.getInstance().subject.onNext(LikeOrCollectObserver.Event(2, video, type))
    }

    /** Play history is kept on this device: drama id to the time watched, ms. */
    override fun getLatestPlayedVideosOfCollection(playId: String): PlayHistory? {
        val history = KVStorage.obtainSP(HISTORY_STORE)
        return if (history.contains(playId)) PlayHistory(playId, history.getLong(playId, 0)) else null
    }

    override fun updateHistory(history: PlayHistory) {
        KVStorage.doCommit(KVStorage.obtainEditor(HISTORY_STORE).putLong(history.playId, history.watchDuration), false)
    }

    override fun getVirtualMoneyInfo(onSuccess: (VirtualAccountBean?) -> Unit, onFail: (Any?) -> Unit) {
        AppKt.scope().launch {
            runCatching { fetch(http().getHostPath(IHttp.Host.WELFARE) + VIRTUAL_ACCOUNT_PATH, VirtualAccountBean::class.java) }
                .onSuccess(onSuccess)
                .onFailure(onFail)
        }
    }

    /** GETs [url]'s envelope body as [cls]; throws on an error status or code. */
    private suspend fun <T> fetch(url: String, cls: Class<T>): T? =
        GenericResult(httpGeneric<String>(url) {}, cls).getOrThrow()
}
