/*
 * Serves as the web-layer provider for H5 pages, answering their requests for user data, request
 * signing, images, page tracking, payment results and navigation. It reads login data from a
 * shared preference store kept in the companion object. It hands work to other router providers
 * (main, mine, player) and starts H5, pay and main activities. Deep-link and store navigation is
 * posted to a main-looper handler, and long work such as downloads and account registration runs
 * on GlobalScope IO, then reports back on Main. Web callbacks are registered by type in a shared
 * map and fired later by weixinResultCallBack.
 */
package com.torbedor.app.shortvideo.provider

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.ContextCompat

import com.torbedor.ad.api.AdProxy
import com.torbedor.app.account.api.account
import com.torbedor.app.did.provider.ShumeiIdProvider
import com.torbedor.app.host.api.host
import com.torbedor.app.net.api.download
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.app.shortvideo.R
import com.torbedor.app.track.ITrackPage
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.shortvideo.main.MainActivity
import com.torbedor.base.bean.PrivilegeInfo
import com.torbedor.base.bean.getPrivilegeInfo
import com.torbedor.base.bean.updatePrivilegeInfo
import com.torbedor.base.utils.MarketUtils
import com.torbedor.base.router.IMine
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.router.ProviderLoginCallback
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.web.api.Callback
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.eva.web.api.WebCallBack
import com.torbedor.eva.web.bean.GetLocalImgParam
import com.torbedor.eva.web.bean.UploadImgParam
import com.torbedor.eva.web.bean.UrlQuery
import com.torbedor.eva.web.bridge.util.SignUtil
import com.torbedor.mmkvstore.KVStorage
import com.torbedor.router.annotation.Route
import com.torbedor.router.api.Router
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.audio.SoundPlayManager
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.business.AppH5Activity
import com.torbedor.web.business.business.AppHalfH5Activity
import com.torbedor.web.business.pay.H5PayActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

import org.json.JSONObject

/**
 * The route path is the key under which Router can return this provider, the same way this class
 * looks up other providers by path.
 */
@Route(path = "/main/web/provider/")
class WebProviderImpl : KVStorage(), IWebProvider {

    /**
     * Bound to the main looper, so the Runnables that jumpToStore and processUrl post to it start
     * activities on the UI thread, whichever thread called them.
     */
    var handler : Handler

    init {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 -> {
                    }
                }
            }
        }
    }

    companion object {

        private const val MMKV_CONFIG_NAME = "plugin_mine_config"

        /**
         * Opened once when the companion object is first used and shared by every instance; the
         * getters below return false, 0 or "" for keys that were never written.
         */
        private val sp: SharedPreferences = KVStorage.obtainSP(MMKV_CONFIG_NAME)
        fun getBoolean(key: String): Boolean {
            return sp.getBoolean(key, false)
        }

        fun getInt(key: String): Int {
            return sp.getInt(key, 0)
        }

        fun getString(key: String): String? {
            return sp.getString(key, "")
        }

        const val MINE_AVATAR = "mine_user_avatar"
        const val MINE_USER_NAME = "mine_user_name"
        const val MINE_NICK = "mine_nick"
        const val MINE_IS_LOGIN = "mine_islogin"
        const val MINE_UID = "mine_user_id"
        const val MINE_ZYEID = "mine_zyeid"
        const val MINE_STATUS = "mine_user_status"
        const val MINE_TOKEN = "mine_user_token"
        /**
         * Kept in the companion, so a callback registered through one provider instance can be
         * found through another; each type key holds at most one listener.
         */
        val mCallbackHashMap = ArrayMap<String, WebCallBack>()

    }

    /**
     * Builds a new object on each call from the stored login fields; missing strings become "" and
     * a missing status becomes 0, so all seven keys are always present; the stored token is sent
     * under "session_id".
     */
    private fun getUserInfoJSON(): JSONObject {
        val user = JSONObject()
        // 登录用户信息
        var userAvatar = getString(MINE_AVATAR) ?: ""
        user.put("avatar", userAvatar)
        var userName = getString(MINE_USER_NAME) ?: ""
        user.put("name", userName)
        var userNick = getString(MINE_NICK) ?: ""
        user.put("nick", userNick)
        var userStatus = getInt(MINE_STATUS)
        user.put("status", userStatus)
        var userToken = getString(MINE_TOKEN) ?: ""
        user.put("session_id", userToken)
        var userZyeid = getString(MINE_ZYEID) ?: ""
        user.put("zyeid", userZyeid)
        var userId = getString(MINE_UID) ?: ""
        user.put("user_id", userId)
        return user
    }

    /**
     * When the bundle is null nothing is sent to AdProxy and the callback is never called;
     * otherwise each reply is passed through unchanged, with its varargs spread again.
     */
    override fun adTransact(bundle: Bundle?, callback: Callback?) {
        bundle?.let {
            AdProxy.transact(bundle, object : com.torbedor.ad.api.Callback {
                override fun onReply(reply: Bundle?, vararg obj: Any) {
                    callback?.onReply(reply, *obj)
                }

            })
        }
    }

    /**
     * Remove-then-put makes the newest listener for a type replace any earlier one.
     */
    override fun addWebCallBack(type: String, listener: WebCallBack) {
        mCallbackHashMap.remove(type)
        mCallbackHashMap[type] = listener
    }

    /**
     * Returns the standard PackageManager result: 0 for granted, -1 for denied.
     */
    override fun checkState(permission: String): Int {
        return ContextCompat.checkSelfPermission(ContextUtils.getContext(), permission)
    }

    /** Downloads the bundle's "url" into the app's download folder, under its "fileName" or the URL's last part. */
    override fun downLoadApp(bundle: Bundle?, webview: WebView?) {
        // Without a "url" the call returns at once and shows no toast.
        val url = bundle?.getString("url") ?: return
        val context = ContextUtils.getContext()
        // getExternalFilesDir gives null when external storage is unavailable, so the app cache
        // directory is used instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val file = File(dir, bundle.getString("fileName") ?: url.substringAfterLast('/'))
        GlobalScope.launch(Dispatchers.IO) {
            // Any exception from the download counts as failure, so the toast always appears;
            // progress updates are ignored.
            val done = runCatching { httpFetcher().download(url, file, true) { _, _ -> } }.isSuccess
            withContext(Dispatchers.Main) { ToastUtil.showShort(if (done) "下载完成" else "下载失败") }
        }
    }

    /**
     * Builds a new object with the same four constant calendar fields on each call.
     */
    override fun getCalendarsInfo(): JSONObject {
        var jsonInfo = JSONObject()
        jsonInfo.put("CALENDARS_NAME", "qukane")
        jsonInfo.put("CALENDARS_ACCOUNT_NAME", "qukaneaccount_qukane")
        jsonInfo.put("CALENDARS_ACCOUNT_TYPE", "com.video.qukane")
        jsonInfo.put("CALENDARS_DISPLAY_NAME", "qukane趣看鹅")
        return jsonInfo
    }

    /**
     * Runs synchronously on the caller's thread and returns image content URIs, newest first by
     * DATE_ADDED, stopping after count entries; a count of zero or less gives an empty list.
     */
    override fun getImgUris(
        count: Int, listener: IWebProvider.IImgUrisCallback?
    ) {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uris = ArrayList<String>()
        // A failing query, for example a SecurityException without storage permission, is
        // swallowed, and the listener still gets whatever was collected, possibly an empty list.
        runCatching {
            ContextUtils.getContext().contentResolver.query(
                images, arrayOf(MediaStore.Images.Media._ID), null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                while (uris.size < count && cursor.moveToNext()) {
                    // Each URI is the collection URI plus the row id, e.g. id 42 gives
                    // ".../images/media/42".
                    uris += ContentUris.withAppendedId(images, cursor.getLong(0)).toString()
                }
            }
        }
        listener?.onResult(uris)
    }

    override fun getInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
        url: String?
    ): WebResourceResponse? {
        // Always returns null, so no request is ever answered from here.
        return null
    }

    override fun getLocalImgData(
        params: GetLocalImgParam?,
        listener: IWebProvider.IGetLocalImgCallback?
    ) {
        // A null params or path makes the !! throw inside runCatching, so the listener gets null,
        // just as it does for an unreadable file; otherwise the whole file is read into memory and
        // encoded without line breaks.
        val data = runCatching { Base64.encodeToString(File(params?.path!!).readBytes(), Base64.NO_WRAP) }.getOrNull()
        listener?.onResult(data)
    }

    override fun getMarketPackage(): MutableList<String>? {
        return MarketUtils.knownMarketPackages()
    }

    /**
     * Per-instance value, "" until setOriginPageInfo stores the toString of whatever object it is
     * given.
     */
    private var originPageInfo = ""

    override fun getOriginPageInfo(): String {
        return originPageInfo
    }

    override fun getRiskId(): String {
        // Returns "" while the risk id is not yet available.
        return ShumeiIdProvider.getIdOrNull() ?: ""
    }

    /** The page now tracked: the main page's current tab, else the top activity when it is a tracked page. */
    override fun getSensorsData(param: Any): String {
        // The main provider's current page wins; the top activity is used only when it implements
        // ITrackPage, and with neither source both values are null.
        val page = IMainProvider.insOrNull()?.getCurrentOnResumePageInfo()
            ?: (ActivityStack.getInstance().topActivity as? ITrackPage)?.let { it.pageName to it.pageType }
        return JSONObject().apply {
            putIfAbsent("page", page?.first)
            putIfAbsent("page_type", page?.second)
        }.toString()
    }

    override fun getSignHeaders(
        path: String,
        queryParams: MutableMap<String, String>?,
        postBody: String?,
        isEva: Boolean
    ): MutableMap<String, String> {
        // Signing goes to the main provider when one is registered under this path; if it is
        // absent, is not an IMainProvider, or returns null, SignUtil is used, with postBody passed
        // before queryParams.
        val ins = Router.getInstance().getProvider("/main/main/main/")
        // ins不是IMainProvider时自己实现，否则返回IMainProvider中实现的方法
        return (ins as? IMainProvider)?.getSignHeaders(
            path, queryParams, postBody, isEva
        ) ?: SignUtil.getSignHeaders(path, postBody, queryParams)
    }

    override fun getSoundFileMap(): MutableMap<String, String>? {
        return SoundPlayManager.getSoundFileMap()
    }

    override fun getUserInfo(): JSONObject {
        return getUserInfoJSON()
    }

    override fun gotoPlayPage(dramaId: String, eposideId: String, bundle: Bundle?) {
        // The cast throws if no IPlayerProvider is registered at this path.
        var playerProvider = Router.getInstance().getProvider("/main/feed/feed/FeedProviderImpl") as IPlayerProvider
        // A non-numeric episode such as "abc" falls back to episode 1.
        var episode = eposideId.toIntOrNull() ?: 1
        var extraAuth = bundle?.getString("authority") ?: "player"
        // A missing "authority" counts as "player"; any authority other than "player" or "preview"
        // plays nothing.
        if ("player" == extraAuth) {
            playerProvider.goEpisodesPlay(episode, dramaId, bundle, null)
        } else if ("preview" == extraAuth) {
            playerProvider.goTriviaPlay(episode, dramaId, bundle)
        }
    }

    override fun hasCollectBook(): Boolean {
        // Read from SPHelperTemp rather than the companion store, defaulting to false.
        return SPHelperTemp.getInstance().getBoolean("sp_key_collected_book", false)
    }

    override fun isLogin(): Boolean {
        return getBoolean(MINE_IS_LOGIN)
    }

    override fun jumpToLogin(
        bundle: Bundle,
        isNeedUserInfo: Boolean,
        obj: IWebProvider.ProviderLoginCallback
    ) {
        // When no IMine module is present the login request is dropped and obj is never called
        // back.
        var mine = IMine.insOrNull()
        mine?.jumpToLogin(bundle, isNeedUserInfo, object : ProviderLoginCallback {
            override fun onLoginResult(result: JSONObject?) {
                obj.onLoginResult(result)
            }
        })
    }

    override fun jumpToStore(index: Int) {
        handler.post(Runnable {
            var intent = MainActivity.getIntent(ContextUtils.getContext(), index)
            ContextUtils.getContext().startActivity(intent)
        })
    }

    override fun processUrl(utl: String) {
        runCatching {
            val uriPath = Uri.parse(utl)
            if ("daishu" == uriPath?.scheme) {
                if (uriPath.authority == "toTheater") {
                    handler.post(Runnable {
                        var intent = MainActivity.getIntent(
                            ContextUtils.getContext(),
                            MainActivity.NavBottom.HOME.value,
                            MainActivity.NavHomeTop.toTheater.name
                        )
                        ContextUtils.getContext().startActivity(intent)
                    })
                }
            } else if ("sukan" == uriPath?.scheme) {
                if (uriPath.authority == "preview") {
                    handler.post(Runnable {
                        var uriQuery = UrlQuery.parse(uriPath.query)
                        var dramaId = uriQuery.get("preview_duanju_id")
                        var eposideId = uriQuery.get("preview_episode_id") ?: "1"
                        var fromScene = uriQuery.get("from") ?: ""
                        val extr = Bundle().apply {
                            putString("authority", uriPath.authority)
                            putString("from_scene", fromScene)
                        }
                        dramaId?.let {
                            gotoPlayPage(it, eposideId, extr)
                        }

                    })
                } else if (uriPath.authority == "player") {
                    handler.post(Runnable {
                        // No authority is put in this bundle, so gotoPlayPage defaults to "player"
                        // and calls goEpisodesPlay.
                        var uriQuery = UrlQuery.parse(uriPath.query)
                        var duanjuId = uriQuery.get("duanju_id")
                        var epiosdeId = uriQuery.get("episode_id") ?: "1"
                        var fromScene = uriQuery.get("from") ?: ""
                        duanjuId?.let {
                            val extras = Bundle().apply {
                                putString("from_scene", fromScene)
                            }
                            gotoPlayPage(it, epiosdeId, extras)
                        }
                    })
                }
            }
        }
    }

    override fun reportCustomErr(
        message: String?,
        type: String?,
        map: java.util.HashMap<String, String>?
    ) {
    }

    override fun getWebUAName(): String {
        return "qukane"
    }

    override fun removeWebCallBack(type: String) {
        mCallbackHashMap.remove(type)
    }

    override fun setOriginPageInfo(page: Any) {
        originPageInfo = page.toString()
    }

    override fun startToDialogH5(
        url: String,
        title: String?,
        showToolBar: Boolean,
        postData: String?,
        context: Context?
    ) {

        // Any URL containing "author/login" is refused with a toast, and no page opens.
        if (url.contains("author/login")) {
            ToastUtil.showShort("需要登录")
            return
        }
        // Without a context the top activity launches the page, and nothing happens when it is
        // missing or finishing.
        if (context == null) {
            val activity = ActivityStack.getInstance().getTopActivity()
            if (activity == null || activity.isFinishing) {
                return
            }
            val intent = Intent(activity, AppHalfH5Activity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("showHeader", showToolBar)
            intent.putExtra("postData", postData)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.push_bottom_in, 0)
        } else {
            val intent = Intent(context, AppHalfH5Activity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("showHeader", showToolBar)
            intent.putExtra("postData", postData)
            // A non-Activity context has no task of its own, so NEW_TASK is required; the slide-up
            // transition applies only when launching from an Activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(R.anim.push_bottom_in, 0)
            }
        }
    }

    override fun startToH5(
        url: String,
        title: String?,
        showToolBar: Boolean,
        postData: String?,
        context: Context?
    ) {

        if (url.contains("author/login")) {  // 触发登录
            ToastUtil.showShort("需要登录")
            return
        }

        // "startToPayH5" is a fixed command, not a URL: it opens the VIP pay page on a host picked
        // by getDG() == 3 and ignores title, postData and context.
        if (url == "startToPayH5") {
            var activity = ActivityStack.getInstance().getTopActivity()
            if (activity != null && !activity.isFinishing()) {
                var payHost = if(host().getDG()==3) "https://pay-alt.example" else "https://pay-main.example"
                H5PayActivity.startToPayH5(
                    activity,
                    "",
                    "${payHost}/sukan-playlet/sukan/vip.html?hideNav=true",
                    null
                )
            }
        } else if (context == null) {
            val activity = ActivityStack.getInstance().getTopActivity()
            if (activity == null || activity.isFinishing) {
                return
            }
            val intent = Intent(activity, AppH5Activity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("showHeader", showToolBar)
            intent.putExtra("postData", postData)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
        } else {
            val intent = Intent(context, AppH5Activity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("showHeader", showToolBar)
            intent.putExtra("postData", postData)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Unlike the other branches, a launch from a supplied context sets no transition
            // animation.
            context.startActivity(intent)
        }
    }

    override fun updateOrderVerification() {
    }

    /**
     * param's toString must be valid JSON, or the JSONObject constructor throws to the caller.
     */
    override fun updateUserInfo(protocolName: String, param: Any) {
        val room = JSONObject(param.toString())
        val pay_type: String = room.optString("type")
        val fee_type = room.optString("payType")
        // Only a "weixin", "alipay" or "signalipay" type together with payType "vip" marks the
        // user as VIP; any other pair changes nothing.
        if ((TextUtils.equals(pay_type, "weixin") || TextUtils.equals(pay_type, "alipay") || TextUtils.equals(
                pay_type,
                "signalipay"
            )) && TextUtils.equals(
                fee_type,
                "vip"
            )
        ) {
            // When no privilege record exists, a new one is created with status 1 so the update
            // always stores a VIP state.
            var privilegeInfo = account().getPrivilegeInfo()
            if (privilegeInfo != null) {
                privilegeInfo.status = 1
            } else {
                privilegeInfo = PrivilegeInfo().apply { status = 1 }
            }
            account().updatePrivilegeInfo(privilegeInfo)
            // The mine module's getPrivilegeInfo is called and its result is not used here.
            IMine.insOrNull()?.getPrivilegeInfo()
        }
    }

    /** The app knows no image upload service, so the upload fails. */
    override fun uploadImg(params: UploadImgParam?, listener: IWebProvider.IUploadImgCallback?) {
        listener?.onResult(false, null)
    }

    override fun webRetryClick(callback: (success: Boolean) -> Unit) {
        // A non-empty account name counts as logged in, and success is reported at once on the
        // caller's thread.
        if (!TextUtils.isEmpty(account().getName())) { // 如果已经登录
            LOG.D("WebFragmentViewModel", "accountRegister with account")
            callback.invoke(true)
            return
        }
        // Otherwise registration runs on IO; success or failure is always reported to the callback
        // on the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            kotlin
                .runCatching { // 没有登录直接用注册的值
                    account().register()
                    withContext(Dispatchers.Main) {
                        LOG.D("WebFragmentViewModel", "accountRegister with account register")
                        callback.invoke(true)
                    }
                }
                .onFailure { withContext(Dispatchers.Main) { callback.invoke(false) } }
        }
    }

    /**
     * Synchronized on this instance, so two result deliveries cannot read and remove callbacks at
     * the same time.
     */
    @Synchronized
    override fun weixinResultCallBack(type: Int, errCode: Int, bundle: Bundle): Boolean {
        // Type 26 uses the "requestMerchantTransfer" callback, fires status 1 with the raw errCode
        // only when the business type matches, and then unregisters it; this path always returns
        // false.
        if (type == 26) {  // 微信转账
            val callback: WebCallBack? = mCallbackHashMap.get("requestMerchantTransfer")
            if (callback == null) {
                return false
            }
            val businessType = bundle.getString("_openbusinessview_business_type") ?: ""
            val extInfo = bundle.getString("_openbusinessview_ext_msg") ?: ""
            if ("requestMerchantTransfer" == businessType) {
                val data = HashMap<String, String>()
                data["errCode"] = errCode.toString()
                data["_openbusinessview_ext_msg"] = extInfo
                callback.onAuthorCallback("requestMerchantTransfer", 1, data)
                removeWebCallBack("requestMerchantTransfer")
            }
            return false
        }
        val callback: WebCallBack? = mCallbackHashMap.get("weiXinAuthor")
        // The "weiXinAuthor" callback stays registered after firing; returns true only when type
        // is 1 and that callback exists.
        if ((type == 1) && (callback != null)) {
            val data = HashMap<String, String>()
            // errCode -2 gives status 2; 0 with a non-empty "_wxapi_sendauth_resp_url" value gives
            // status 1 with token and authCode; 0 with an empty value, or any other code, gives
            // status 3.
            when (errCode) {
                -2 -> callback.onAuthorCallback("weiXinAuthor", 2, data)
                0 -> {
                    val token = bundle.getString("_wxapi_sendauth_resp_url") ?: ""
                    val authCode = bundle.getString("_wxapi_sendauth_resp_token") ?: ""
                    if (!TextUtils.isEmpty(token)) {
                        data["token"] = token
                        data["authCode"] = authCode
                        callback.onAuthorCallback("weiXinAuthor", 1, data)
                    } else {
                        callback.onAuthorCallback("weiXinAuthor", 3, data)
                    }
                }
                else -> callback.onAuthorCallback("weiXinAuthor", 3, data)
            }
            return true
        }
        return false
    }

    override fun getWeixinAppId(): String {
        return "YOUR_WEIXIN_APP_ID"
    }
}
