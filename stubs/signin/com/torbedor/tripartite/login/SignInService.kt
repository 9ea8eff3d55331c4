// Stand-in for the sign-in service (phone and WeChat login, with the WeChat SDK's app
// registration), which can't be had here. No account server is rebuilt and nothing is checked: a
// sign-in signs in this install's registered visitor, as a plain user with the visitor's id and
// session; a WeChat registration is only recorded.
package com.torbedor.tripartite.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.torbedor.app.net.UrlParams
import com.torbedor.eva.mine.MineProvider
import org.json.JSONObject

object SignInService {
    /** Whether the app registered itself with WeChat. */
    @Volatile
    var isWeChatRegistered = false
        private set

    /** The WeChat SDK's app registration. */
    fun registerWeChat(context: Context) {
        isWeChatRegistered = true
    }

    /**
     * Signs a user in by WeChat ([byWeChat]) or phone; [onResult] gets, on the main thread, the user
     * (name, session_id, user_id, login_by; no avatar, nick or zyeid), or null when nobody signed
     * in: here when no visitor is registered yet.
     */
    fun signIn(context: Context, byWeChat: Boolean, onResult: (user: JSONObject?) -> Unit) {
        val userId = MineProvider.getString(MineProvider.MINE_UID)
        val user = if (userId.isEmpty() || UrlParams.zysid.isEmpty()) null else JSONObject()
            .put("name", "用户" + userId.takeLast(4))
            .put("session_id", UrlParams.zysid)
            .put("user_id", userId)
            .put("login_by", if (byWeChat) "WECHAT" else "PHONE")
        Handler(Looper.getMainLooper()).post { onResult(user) }
    }
}
