/*
 * Holds process-wide state for the welfare H5 pages, fills it from the power_up init config, and
 * uses it to open the welfare page and to rewrite links to registered pages. getConfig or
 * getInitConfig fetches the config on the IO dispatcher. It updates welfareURL, isThridWelfare,
 * thirdUrls, the stored sign, the recommend-pop strategy, the channel list and the AB results. It
 * then closes requestStatusListener and sets requestPowerUpEnd. getThirdUrl reads thirdUrls and
 * the saved sign at call time, so it only sees pages added by a fetch that has already finished.
 * showWelfareHalf builds a query onto welfareURL and passes it to startToH5, which picks either a
 * half-screen dialog or a full page.
 */
package com.torbedor.web.business.utils

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.base.ChannelInsertHelper
import com.torbedor.eva.config.impl.ChannelConfigManager
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.web.api.webProvider
import com.torbedor.router.api.Router
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.bean.Strategy
import com.torbedor.web.business.pop.RecommendPlayPopManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

object ThirdWebUtil {

    /**
     * Key under which the signed user value is kept through SPHelperTemp; saveSignUser writes it,
     * and getInitConfig and getThirdUrl read it.
     */
    val SIGN_USER = "signUser"

    val INIT_CONFIG_PATH = "/video/client/init_config/power_up"
    /**
     * The default already ends with "?", so showWelfareHalf can append parameters straight after
     * it. getInitConfig replaces it with the server URL and adds a "?" when that URL has none.
     */
    var welfareURL = http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/welfare.html?"
        @JvmName("welfareURL") get
    fun getWelfareURL() = welfareURL

    /**
     * Set from the server's is_third_welfare flag; nothing in this object reads it.
     */
    var isThridWelfare = false
    /**
     * Holds the last non-empty short_video_result and stays "" until the config returns one.
     */
    var abTestResult = ""
    /**
     * Only ever set to "bt1" by getInitConfig and never reset inside this object.
     */
    var behaviorResult = ""
        @JvmName("behaviorResult") get
    fun getBehaviorResult() = behaviorResult

    /**
     * Closed at the end of every getInitConfig run, whether the request succeeded or failed.
     */
    var requestStatusListener: OnRequestStatusListener? = null
    var behaviorResultListener: OnRequestStatusListener? = null
        @JvmName("behaviorResultListener") set
    fun setBehaviorResultListener(listener: OnRequestStatusListener?) {
        behaviorResultListener = listener
    }
    /**
     * Becomes true after the first getInitConfig run, failed runs included; nothing here sets it
     * back to false.
     */
    var requestPowerUpEnd = false

    /**
     * 需要追加签名用户参数的页面链接（不含查询参数）
     */
    var thirdUrls: HashSet<String> = hashSetOf(
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/welfare.html",
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/withdraw/index.html",
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/withdrawDetails/index.html",
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/withdraw-accumulate/index.html",
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/withdraw-clock-in/index.html",
        http().getHostPath(IHttp.Host.H5) + "/sukan-playlet/qukane/tb-ordes.html"
    )

    /**
     * Decides whether the AB provider chooses half-screen mode and what the default is when it
     * does not.
     */
    @SuppressLint("StaticFieldLeak")
    val configManager = ChannelConfigManager()

    /**
     * If the AB path is used but no provider is registered, showHalf is null, so flag is false and
     * the full page opens. The "&halfPage=true" suffix relies on the url already carrying a query,
     * which showWelfareHalf always supplies.
     */
    private fun startToH5(url: String) {
        val showHalfWelfareAB = configManager.getShowHalfWelfareAB()
        val flag = if (showHalfWelfareAB) {
            val provider = Router.getInstance().getProvider("/main/main/ab/") as? IABConfigProvider
            val showHalf = provider?.isShowHalfWelfare()
            LOG.D("startToH5", "获取AB 结果是否是半屏： $showHalf")
            showHalf == true
        } else {
            configManager.getDefaultShowHalfWelfare()
        }
        LOG.D("startToH5","是否打开半屏页面： $flag ，showHalfWelfareAB 是否使用AB : $showHalfWelfareAB")
        if (flag) {
            webProvider().startToDialogH5("$url&halfPage=true", "", false, null)
        } else {
            webProvider().startToH5(url, "", false, null)
        }
    }

    /**
     * Fixed channel_list payload, read only by buildTestJson.
     */
    val jsonString = " {\n" +
            "    \"channel_list\": [\n" +
            "      {\n" +
            "        \"name\": \"zhetian\",\n" +
            "        \"url\": \"https://fe.app.example/sukan-playlet/sukan/compaign/zhetian.html\",\n" +
            "        \"color\": \"#335685\"\n" +
            "      }\n" +
            "     ]\n" +
            "}"

    /**
     * Copies the channel_list array into rootObject, replacing any value already under that key,
     * and then logs the whole object.
     */
    fun buildTestJson(rootObject: JSONObject) {
        try {
            val appConfig = JSON.parseObject(jsonString)
            if (appConfig.getJSONArray("channel_list") != null) {
                rootObject.put("channel_list", appConfig.getJSONArray("channel_list"))
            }
            ChannelInsertHelper.log(rootObject.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            ChannelInsertHelper.log("Error creating JSON: " + e.message)
        }
    }

    /**
     * Does nothing while the account name is empty. Otherwise the outer coroutine only starts
     * getInitConfig and does not wait for the Job it returns.
     */
    fun getConfig() {
        if (account().name.isEmpty()) return
        GlobalScope.launch(Dispatchers.IO) {
            getInitConfig()
        }
    }

    // 获取 power_up 配置
    fun getInitConfig(): Job = GlobalScope.launch(Dispatchers.IO) {
        // Calls run in this order: fetch config, update welfare state, get the sign if needed,
        // then strategy, channel list and AB results. Any exception stops all later steps, but
        // updates already made are kept.
        val path = http().getHostPath() + INIT_CONFIG_PATH
        try {
            val response = httpFetcher().fetch {
                url = path
                // Formal and non-formal builds send different key values. Both always send
                // scene_code and key_behavior_key, and send short_video_key only on SDK levels
                // above 29.
                params = if (IMainProvider.insOrNull()?.isFormal() == true) {
                    mutableMapOf("scene_code" to "pop_yunying").apply {
                        if (Build.VERSION.SDK_INT > 29) {
                            put("short_video_key", "f_3BEA9B739B2249D3812CC71086668BDA")
                        }
                        put("key_behavior_key", "f_67F041874AAE413EB86FEE49A752153C")
                    }
                } else {
                    mutableMapOf("scene_code" to "pop_yunying").apply {
                        if (Build.VERSION.SDK_INT > 29) {
                            put("short_video_key", "f_C67536523BE54BDF918D41B4E39CFE87")
                        }
                        put("key_behavior_key", "f_FD8B8B463D844356B1DDC57DB535FF4D")
                    }
                }
            }
            // A status of 400 or more throws into the outer catch, so no state is updated. The
            // listener is still closed and requestPowerUpEnd is still set.
            if (response.code >= 400) {
                throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
            }
            val body = response.body.string
                ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(response)
            // Parse failures here also end in the outer catch, like the status and null-body
            // errors above.
            val result = GenericResult<JSONObject>(body, JSONObject::class.java).getOrThrow()
            ChannelInsertHelper.log("init_config/power_up 开始请求数据！ $result")
            if (result.containsKey("third_welfare")) {
                val thirdWelfare = result.getJSONObject("third_welfare")
                thirdWelfare?.run {
                    welfareURL =
                        getString("third_welfare_url").let {
                            if (it.contains("?"))
                                it else "$it?"
                        }
                    isThridWelfare = getBoolean("is_third_welfare")
                    getJSONArray("third_url_list").run {
                        for (i in 0 until size) {
                            val url = if (getString(i).contains("?") ) {
                                getString(i).substring(0, getString(i).indexOf("?"))
                            } else {
                                getString(i)
                            }
                            if (thirdUrls.contains(url)) {
                                LOG.I("APPInitConfig", " third_welfare thirdUrls local 已包含3 url：" + url)
                            } else {
                                LOG.I("APPInitConfig", " third_welfare thirdUrls local 未包含4 url：" + url)
                                thirdUrls.add(url)
                            }
                        }
                    }

                    // The sign is requested only for a logged-in user with no stored sign, so once
                    // a sign is saved later runs skip this request.
                    if (account().name.isNotEmpty() && TextUtils.isEmpty(
                            SPHelperTemp.getInstance().getString(SIGN_USER, "")
                        )
                    ) {
                        // 获取 user/sign 签名
                        // A failed sign request is only logged, so the rest of the config is still
                        // read; the next call asks again.
                        try {
                            val signUser = http().getHostPath() + "/welfare_api/client/user/sign?"
                            val signResponse = httpFetcher().fetch {
                                url = signUser
                            }
                            if (signResponse.code >= 400) {
                                throw HttpResponseException(signResponse.code, "http code == ${signResponse.code}")
                                    .bindResponse(signResponse)
                            }
                            val signBody = signResponse.body.string
                                ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(signResponse)
                            val signResult = GenericResult<JSONObject>(signBody, JSONObject::class.java).getOrThrow()
                            // When sign_res is missing the stored value stays unchanged;
                            // saveSignUser also ignores an empty value.
                            if (signResult.containsKey("sign_res")) {
                                val signUser = signResult.getString("sign_res")
                                LOG.I("APPInitConfig", " third_welfare user/sign 解析完成：" + signUser)
                                saveSignUser(signUser)
                            }
                        } catch (e: Exception) {
                            LOG.I("APPInitConfig", " third_welfare user/sign 失败：$e")
                        }
                    }
                }
                LOG.I("APPInitConfig", " third_welfare 解析完成：" + thirdWelfare)
            }
            // When the key is missing or null, only a warning is logged and setStrategy is not
            // called.
            if (result.containsKey("resource_strategy")) {
                result.getString("resource_strategy")?.let {
                    RecommendPlayPopManager.setStrategy(JSON.parseObject(it, Strategy::class.java))
                } ?: kotlin.run {
                    LOG.W("RecommendPlayPopManager", "未下发承接弹窗配置null")
                }
            } else {
                LOG.W("RecommendPlayPopManager", "未下发承接弹窗配置no key")
            }
            if (result.containsKey("channel_list")) {
                ChannelInsertHelper.log("init_config/power_up 返回数据 ！！")
                ChannelInsertHelper.initChannelListInfo(result.getJSONArray("channel_list"))
            }
            // A missing or empty value leaves the previous abTestResult in place.
            if (!TextUtils.isEmpty(result.getString("short_video_result"))) {
                abTestResult = result.getString("short_video_result") ?: ""
            }
            if (!TextUtils.isEmpty(result.getString("key_behavior_result")) &&
                TextUtils.equals("bt1", result.getString("key_behavior_result"))
            ) {
                // behaviorResultListener is closed only for the "bt1" result outside the first
                // boot. In every other case it is left open.
                if (IMainProvider.insOrNull()?.isFirstBoot() != true) {
                    behaviorResult = "bt1"
                    if (behaviorResultListener != null) {
                        behaviorResultListener?.close()
                    }
                }
            }
        } catch (e: Exception) {
            // Network, status and parse errors all end here and are only logged.
            LOG.I("APPInitConfig", " third_welfare 解析失败：$e")
        }
        // Placed after the try/catch so that waiting callers are released on failure as well as on
        // success.
        if (requestStatusListener != null) {
            requestStatusListener?.close()
        }
        requestPowerUpEnd = true
    }

    fun getThirdUrl(url: String?, params: MutableMap<String, String>?): String? {
        // 已登记的页面链接：去掉原有 usr、ku 参数后追加本地保存的签名用户 usr
        return if (url == null || url.startsWith("javascript:")
            || !url.contains("?") ) {
            LOG.I("APPInitConfig", " third_welfare getOutUrl 不需要操作 url：" + url)
            return url
        } else {
            // The part before the first "?" must match a thirdUrls entry exactly, including scheme
            // and host.
            val pageUrl = url.substring(0, url.indexOf("?"))
            if (thirdUrls.contains(pageUrl)) {
                LOG.I("APPInitConfig", " third_welfare getOutUrl local 已包含 url：" + pageUrl)
            } else {
                LOG.I("APPInitConfig", " third_welfare getOutUrl local 未包含 url：" + pageUrl)
                return url
            }
            var uri = Uri.parse(url)
            if (uri != null) {
                val signUser = SPHelperTemp.getInstance().getString(SIGN_USER, "")
                if (!TextUtils.isEmpty(signUser)) {
                    LOG.I("APPInitConfig", " third_welfare getOutUrl signUser：" + signUser)
                    val builder = uri.buildUpon()
                    if (builder != null) {
                        builder.clearQuery()
                        // queryParameterNames lists each name once and getQueryParameter returns
                        // the first value, so a repeated key keeps only its first value.
                        for (key in uri.queryParameterNames) {
                            if (!TextUtils.isEmpty(key) && "usr" != key && "ku" != key) {
                                builder.appendQueryParameter(key, uri.getQueryParameter(key))
                            }
                        }
                        builder.appendQueryParameter("usr", signUser)
                        val newUrl = builder.toString()
                        // A rebuilt URL that does not start with "http" is dropped, and the
                        // original url is returned.
                        if (!TextUtils.isEmpty(newUrl) && newUrl.startsWith("http")) {
                            params?.put("usr", signUser)
                            LOG.I("APPInitConfig", " third_welfare getOutUrl newUrl：$newUrl")
                            return newUrl
                        }
                    }
                }
            }
            return url
        }
    }

    /**
     * A null or empty value is ignored, so an existing sign is never cleared through this method.
     */
    fun saveSignUser(signUser: String?) {
        LOG.I("APPInitConfig", " saveSignUser signUser：" + signUser)
        if (!TextUtils.isEmpty(signUser)) {
            SPHelperTemp.getInstance().setString(SIGN_USER, signUser)
        }
    }

    /**
     * 打开福利任务页
     */
    fun showWelfareHalf(isPlayer: Boolean, taskType: String? = "") {
        // welfareURL always contains a "?" here: the default has one and getInitConfig adds one.
        // So symbol is "" when it ends with "?" and "&" when it already carries parameters. For
        // example, "…welfare.html?" plus isPlayer gives
        // "…welfare.html?hideNav=true&comeFrom=half&isPlayer=true".
        val jumpUrl = welfareURL
        val symbol = if (!jumpUrl.endsWith("?") && jumpUrl.contains("?")) {
            "&"
        } else {
            ""
        }
        val paramsList = StringBuilder()
        paramsList.append("hideNav=true&comeFrom=half")
        if (isPlayer) paramsList.append("&isPlayer=true")
        // A null or empty taskType adds no task_type parameter.
        if (taskType != null && taskType.isNotEmpty()) {
            paramsList.append("&task_type=$taskType")
        }
        val url = paramsList.toString()

        startToH5("$welfareURL$symbol${url}")
    }

    /**
     * As a fun interface with a single method, callers can pass a lambda as the listener.
     */
    fun interface OnRequestStatusListener {
        fun close()
    }
}
