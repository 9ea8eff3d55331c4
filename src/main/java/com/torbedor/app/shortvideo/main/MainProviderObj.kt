/*
 * Acts as the main module's provider, a singleton that other modules call instead of reaching
 * MainActivity directly. Most methods either forward to UserConfig, TeenagerManager,
 * EvaApplication and other managers, or look up the running MainActivity in ActivityStack and act
 * on it only when it is found. Navigation methods build MainActivity intents and start them from
 * the application instance or from a passed activity. It also builds signed request headers, and
 * it starts an SDK whose two asynchronous queries each store a value in SPHelperTemp and feed
 * AppInitializer.getDeliveryData.
 */
package com.torbedor.app.shortvideo.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bytedance.hume.readapk.HumeSDK
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.host.api.host
import com.torbedor.app.net.api.HttpSignOptions
import com.torbedor.app.net.api.http
import com.torbedor.app.net.convertMapToParams
import com.torbedor.app.shortvideo.EvaApplication
import com.torbedor.app.shortvideo.SensorTrack
import com.torbedor.app.shortvideo.event.TFReporter
import com.torbedor.app.shortvideo.event.sendLaunchEvent
import com.torbedor.app.shortvideo.init.AppInitializer
import com.torbedor.app.shortvideo.init.PLATFORM_APP_ID
import com.torbedor.app.shortvideo.main.splash.ad.SplashAdManager
import com.torbedor.base.utils.DailyCountUtil
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.main.impl.config.UserConfig
import com.torbedor.eva.main.impl.data.PreDataManager
import com.torbedor.eva.main.impl.halflogin.HalfLoginManager
import com.torbedor.eva.main.impl.privacy.showPrivacyDialog
import com.torbedor.eva.main.impl.teenager.TeenagerManager
import com.torbedor.incentive.redpackage.base.Constant
import com.torbedor.threadpool.ThreadPoolTaskHandler
import com.torbedor.threadpool.task.ReaderDBTask
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.livedatabus.LiveDataBus
import org.json.JSONObject
import java.io.Serializable

object MainProviderObj : IMainProvider {

    /**
     * Kept only in memory, so it is false after each process start until setFirstBoot(true) is
     * called.
     */
    private var isFirstBoot = false

    override fun init() {
        // Runs the post-agreement initialization on the application instance; showPrivacyDialog
        // triggers the same step once the user agrees.
        AppInitializer.initAfterPrivacyAgreed(EvaApplication.getInstance())
    }

    override fun agreeFromPrivacyView() {
        // Finds the activity by name rather than by stack position; the as? cast yields null when
        // no such activity exists, so the call then does nothing.
        val mainActivity = ActivityStack.getInstance().getActivityByName("MainActivity") as? MainActivity
        mainActivity?.agreeFromPrivacyView()
    }

    override fun isInitDouyinFail(): Boolean {
        return EvaApplication.isDouyinInitFail()
    }

    override fun isFormal(): Boolean {
        // Compares host().dg with 3; if host() or the property access throws, the method returns
        // true instead of propagating the error.
        return try {
            host().dg == 3
        } catch (e: Throwable) {
            true
        }
    }

    override fun isPrivacyAgreed(): Boolean {
        return UserConfig.isPrivacyAgreed
    }

    override fun setPrivacyAgreed(value: Boolean) {
        UserConfig.isPrivacyAgreed = value
    }

    override fun onFragmentResume(fragmentName: String) {
        val mainActivity = ActivityStack.getInstance().getActivityByName("MainActivity") as? MainActivity
        mainActivity?.onFragmentResume(fragmentName)
    }

    /**
     * Unlike the String overload, this one checks only the top activity, so it does nothing unless
     * MainActivity is currently on top.
     */
    override fun onFragmentResume(fragmentName: Fragment) {
        val mainActivity = ActivityStack.getInstance().topActivity as? MainActivity
        mainActivity?.onFragmentResume(fragmentName)
    }

    override fun isPrivacyDisagreed(): Boolean {
        return UserConfig.isPrivacyDisagreed
    }

    override fun setPrivacyDisagreed(value: Boolean) {
        UserConfig.isPrivacyDisagreed = value
    }

    override fun isInTeenagerMode(): Boolean {
        return TeenagerManager.isInTeenagerMode()
    }

    override fun enterTeenagerMode() {
        TeenagerManager.enterTeenagerMode()
    }

    override fun isInWhiteChannelList(): Boolean {
        return TeenagerManager.isInWhiteChannelList()
    }

    override fun exitTeenagerMode() {
        TeenagerManager.exitTeenagerMode()
    }

    override fun isInitVoc(): Boolean {
        return EvaApplication.isVodInit()
    }

    override fun isNetworkAllowed(): Boolean {
        return UserConfig.isNetworkAllowed
    }

    override fun setNetworkAllowed(value: Boolean) {
        UserConfig.isNetworkAllowed = value
    }

    override fun showHalfLoginDialog() {
        // Shows only when the AB config enables the dialog and the user is not logged in, and then
        // either today's show count is under the daily limit or the config forbids closing, which
        // bypasses the limit. A missing provider makes both config checks false. Example: with a
        // limit of 2 and a count of 2, it shows only if closing is forbidden.
        if (IABConfigProvider.getOrNull()?.isShowHalfLoginDialog() == true && !isLogin(account()) && (DailyCountUtil.get(Constant.KEY_HALF_LOGIN_SHOW_COUNT) < Constant.HALF_LOGIN_DAY_CAN_SHOW_COUNT
                || IABConfigProvider.getOrNull()?.isForbidCloseHalfLoginDialog() == true)
        ) {
            HalfLoginManager.show(ActivityStack.getInstance().topActivity)
        }
    }

    override fun isShowHalfLoginDialogShowing(): Boolean = HalfLoginManager.isShowing()

    override fun getSplashStatus(listenr: IMainProvider.OnSplashStatusListener): Boolean {
        return MainActivity.getSplashStatus(listenr)
    }

    /**
     * Returns nothing. It sends a cold icon launch event, reports 1, asks the hoist provider, if
     * present, for the visitor id, and then posts "success" on the "getVisitor" bus whether or not
     * that provider exists.
     */
    override fun getVisitorId() {
        sendLaunchEvent("cold", "icon")
        TFReporter.report(1)
        IHoistProvider.insOrNull()?.getVisitorId()
        LiveDataBus.get().with("getVisitor").postValue("success")
    }

    /**
     * Fixed at false, so callers never see visitor mode from this provider.
     */
    override fun isVisitorMode(): Boolean = false

    override fun getHumeChannel(context: Context): String {
        return HumeSDK.getChannel(context)
    }

    override fun isShowingSplashAd(): Boolean = SplashAdManager.isShowingAd()

    override fun setFirstBoot(isFirstBoot: Boolean) {
        this.isFirstBoot = isFirstBoot
    }

    override fun isFirstBoot(): Boolean {
        return this.isFirstBoot
    }

    override fun insertBook(id: String) {
        // Queues the insert on the thread pool as a ReaderDBTask, so the caller returns before the
        // book is stored.
        ThreadPoolTaskHandler.addTask(ReaderDBTask {
            PreDataManager.insertPreBook(id)
        })
    }

    override fun checkUpdateOnLaunch() {
        val mainActivity = ActivityStack.getInstance().getActivityByName("MainActivity") as? MainActivity
        mainActivity?.checkUpdateAndNewUer()
    }

    override fun goMainActivityAfterAdDoAction(obj: Serializable) {
        val app = EvaApplication.getInstance()
        // MainActivity builds the intent from obj, and it is launched through the application
        // instance rather than a current activity.
        app.startActivity(MainActivity.goMainActivityAfterAdDoAction(app, obj))
    }

    override fun changeTab(tabIndex: Int, bundle: Bundle?) {
        val mainActivity = ActivityStack.getInstance().getActivityByName("MainActivity") as? MainActivity
        mainActivity?.changeTab(tabIndex, bundle)
    }

    override fun currentTab(): Int {
        // Returns -1 when MainActivity is not in the stack.
        return (ActivityStack.getInstance().getActivityByName("MainActivity") as? MainActivity)?.currentTab
            ?: -1
    }

    override fun goMainTheaterTab(topTabOne: String?, topTabTwo: String?, from: String?,fromSource: String?) {
        val app = EvaApplication.getInstance()
        // Targets the bottom tab given by NavBottom.TEATHER.value and passes both top-tab names
        // and both source values into the intent.
        app.startActivity(MainActivity.goTheaterTabIntent(app, MainActivity.NavBottom.TEATHER.value, topTabOne, topTabTwo, from,fromSource))
    }

    override fun goFeature(activity: Activity) {
        val intent = MainActivity.getIntent(activity, MainActivity.NavBottom.HOME.value)
        // Marks the home-tab intent with type "featured" before it is launched from the given
        // activity.
        intent.putExtra("type","featured")
        activity.startActivity(intent)
    }

    override fun goBenefit(append: ((Intent) -> Unit)?) {
        val app = EvaApplication.getInstance()
        val intent = MainActivity.getIntent(app, MainActivity.NavBottom.BENEFITS.value)
        // Lets the caller add extras or flags before launch; a null append starts the plain
        // benefits-tab intent.
        append?.invoke(intent)
        app.startActivity(intent)
    }

    override fun showPrivacyDialog(activity: Activity) {
        // Does nothing once privacy is agreed. Only callback type 11 runs the post-agreement
        // initialization; other types are ignored here.
        if (!isPrivacyAgreed()) {
            activity.showPrivacyDialog { type ->
                if (type == 11) {
                    AppInitializer.initAfterPrivacyAgreed(EvaApplication.getInstance())
                }
            }
        }
    }

    override fun resetLaunchSymbol() {
        // Sets the cold-launch flag back to true.
        EvaApplication.setColdLaunch(true)
    }

    override fun getCurrentOnResumePageInfo(): Pair<String, String> {
        return SensorTrack.getCurrentOnResumePageInfo()
    }

    /**
     * Signs the request as body&params&path&timestamp. A null body or null query map becomes an
     * empty string, so a GET with query "a=1" on path "/api/x" at timestamp 123 signs
     * "&a=1&/api/x&123".
     */
    override fun getSignHeaders(path: String, queryParams: MutableMap<String, String>?, postBody: String?, isEva: Boolean): MutableMap<String, String> {
        // The same timestamp string is used in the signed text, the sign options and the
        // X-SIG-Timestamp header, so all three match.
        val timestamp = "${System.currentTimeMillis()}"
        // 如果请求的是 post, 则要包含 body 参数
        val body = if (postBody == null) "" else postBody
        val parmas = queryParams.convertMapToParams(false) ?: ""

        // 注意：path 不包含域名和参数
        val signText = body + "&" + parmas + "&" + path + "&" + timestamp
        // The algorithm name given here is the same value sent in the X-SIG-Alg header.
        val opts = HttpSignOptions("RSA-SHA256", signText, timestamp)
        val httpSignResult = http().sign(opts)
        LOG.I("eva_net_sign", "原始字符：" + signText + " 签名：" + httpSignResult)
        // The Sign, Ver and Sec headers all come from one sign result, so they describe the same
        // signature.
        return mutableMapOf(
                "X-AppId" to PLATFORM_APP_ID,
                "X-SIG-Timestamp" to timestamp,
                "X-SIG-Alg" to "RSA-SHA256",
                "X-SIG-Sign" to httpSignResult.sign,
                "X-SIG-Ver" to httpSignResult.ver,
                "X-SIG-Sec" to httpSignResult.sec
        )
    }

    override fun csjInstallFlg(status: Boolean) {
        // Builds a config with the TT player disabled, initializes the SDK with the named settings
        // file, and then starts it.
        val sdkConfig = DJXSdkConfig.Builder().disableTTPlayer(true).build()
        DJXSdk.init(ContextUtils.getContext(), "sdk_setting_file.json", sdkConfig)
        DJXSdk.start(object : DJXSdk.StartListener {
            override fun onStartComplete(isSuccess: Boolean, message: String?, error: DJXError?) {
                // The two capability queries are sent only after a successful start; they run
                // independently and may finish in either order.
                if (isSuccess) {
                    DJXSdk.service().customizationCapability(hashMapOf("interface" to "did"), object : IDJXService.IDJXCallback<JSONObject> {
                        override fun onSuccess(result: JSONObject?, others: DJXOthers?) {
                            // A null result gives a null did, which is still stored and passed on.
                            val did = result?.getString("did")
                            LOG.e("csj:did = $did")
                            SPHelperTemp.getInstance().setString("csjDid", did)
                            // Combines the fresh did with the other three values read back from
                            // storage. If the userMeta query has not finished yet, this call gets
                            // the value stored on an earlier run, or the empty default.
                            AppInitializer.getDeliveryData(
                                SPHelperTemp.getInstance().getString("gtcId", ""),
                                SPHelperTemp.getInstance().getString("umengZid", ""),
                                did,
                                SPHelperTemp.getInstance().getString("userMeta", ""))
                        }

                        override fun onError(error: DJXError) {
                        }
                    })
                    DJXSdk.service().customizationCapability(hashMapOf("interface" to "userMeta"), object : IDJXService.IDJXCallback<JSONObject> {
                        override fun onSuccess(result: JSONObject?, others: DJXOthers?) {
                            val userMeta = result?.getString("userMeta")
                            LOG.e("csj:userMeta = $userMeta")
                            SPHelperTemp.getInstance().setString("userMeta", userMeta)
                            // Mirrors the did callback by combining the fresh userMeta with
                            // whatever did was last stored, so whichever query finishes second
                            // passes both current values.
                            AppInitializer.getDeliveryData(
                                SPHelperTemp.getInstance().getString("gtcId", ""),
                                SPHelperTemp.getInstance().getString("umengZid", ""),
                                SPHelperTemp.getInstance().getString("csjDid", ""),
                                userMeta )
                        }

                        override fun onError(error: DJXError) {
                        }
                    })
                }
            }
        })
    }

}
