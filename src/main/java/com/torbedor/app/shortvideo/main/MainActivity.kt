/*
 * Hosts the five-tab main screen and runs the launch flow in front of it. onCreate builds the
 * whole view tree in code, then either shows the privacy dialog or starts the splash helper. The
 * splash exits shown here end in jumpToPage, which picks the first tab, fades the full-screen
 * splash layer out, and then runs update checks, deep links and staged page preloading. Tab
 * changes from clicks, intents, bus events and back presses go through setPosition or select,
 * which keep currentTab, the bottom bar, the pager, the cash floats and the system bar colors in
 * step. Companion state such as jumpToPageFlg and mSplashView is shared by every instance in the
 * process.
 */
package com.torbedor.app.shortvideo.main

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.ITransactCallback
import com.torbedor.app.account.api.IAccount
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.account.api.account
import com.torbedor.app.account.api.isLogin
import com.torbedor.app.base.net.NetworkChangeReceiver
import com.torbedor.app.device.api.device
import com.torbedor.app.host.api.host
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.app.permission.EasyPermissions
import com.torbedor.app.shortvideo.EvaApplication
import com.torbedor.app.shortvideo.R
import com.torbedor.app.shortvideo.event.TFReporter
import com.torbedor.app.shortvideo.event.sendActiveEvent
import com.torbedor.app.shortvideo.event.sendLaunchEvent
import com.torbedor.app.shortvideo.init.AdInitUtil
import com.torbedor.app.shortvideo.init.AppInitializer
import com.torbedor.app.shortvideo.init.URL
import com.torbedor.app.shortvideo.main.splash.SplashHelper
import com.torbedor.app.shortvideo.main.splash.ad.SplashAdManager
import com.torbedor.app.shortvideo.provider.ab.ABConfig
import com.torbedor.app.shortvideo.provider.account.UserInfoBean
import com.torbedor.app.shortvideo.shortcut.ShortCutManager
import com.torbedor.app.shortvideo.tech.InitTechTrace
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.doTrackEvent
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.util.DoElse
import com.torbedor.app.util.NotDoElse
import com.torbedor.base.ActivityBase
import com.torbedor.base.BlankFragment
import com.torbedor.base.ChannelInsertHelper
import com.torbedor.base.FragmentBase
import com.torbedor.base.PageRecordSp
import com.torbedor.base.notify.NotifyPermission
import com.torbedor.base.notify.VideoHistoryNotification
import com.torbedor.base.pop.PopManager
import com.torbedor.base.reload.ReloadViewModel
import com.torbedor.base.router.ICollectProvider
import com.torbedor.base.router.IMine
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.utils.SchemeUtil
import com.torbedor.base.view.LayoutMonitorRelativeLayout
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.main.impl.adapter.MainPagerAdapter
import com.torbedor.eva.main.impl.page.MainViewModel
import com.torbedor.eva.main.impl.privacy.PrivacyViewHelper
import com.torbedor.eva.main.impl.privacy.isPrivacyDialogShowing
import com.torbedor.eva.main.impl.privacy.showPrivacyDialog
import com.torbedor.eva.main.impl.privacy.showRetryPrivacyDialog
import com.torbedor.eva.main.impl.teenager.TeenagerManager
import com.torbedor.eva.main.impl.util.PermissionUtils
import com.torbedor.eva.main.impl.view.BottomTabView
import com.torbedor.eva.mine.ui.fragment.mine2.MineFrag
import com.torbedor.incentive.redpackage.cash.CashFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashFloatView
import com.torbedor.incentive.redpackage.cash.CashNumFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashNumFloatView
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.floatView.floatManager.FloatManager
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskBean
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskView
import com.torbedor.incentive.redpackage.smallamount.SmallAmountNotifyManager
import com.torbedor.push.AccountObservable
import com.torbedor.push.LibBusinessPush
import com.torbedor.push.push.Push
import com.torbedor.push.push.model.PushData
import com.torbedor.router.api.Router
import com.torbedor.shortplay.collect.ui.PlayCollectTabFragment
import com.torbedor.ui.dialog.ZYDialog
import com.torbedor.ui.smartrefresh.SmartRefreshLayout
import com.torbedor.ui.smartrefresh.footer.common.CommonRefreshFooter
import com.torbedor.ui.smartrefresh.header.material.ClassicsHeader
import com.torbedor.update.PluginCheckUpdate
import com.torbedor.utils.AppLifecycleManager
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.Util
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.livedatabus.LiveDataBus
import com.torbedor.web.business.business.welfarecenter.IncentiveCenterFragment
import com.torbedor.web.business.utils.ThirdWebUtil
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ActivityBase() ,
    AppLifecycleManager.Callback,
    SplashHelper.SplashActionListener,
    NetworkChangeReceiver.NetworkChangeListener,
    EasyPermissions.PermissionCallbacks,
    BottomTabView.TabClickListener {

    /**
     * Maps the bottom destinations carried in intents to tab indexes. The collect tab (3) has no
     * entry here, so intent routing never targets it.
     */
    enum class NavBottom(val value: Int) {
        HOME(TAB_INDEX_0),
        MINE(TAB_INDEX_4),
        BENEFITS(TAB_INDEX_2),
        TEATHER(TAB_INDEX_1)
        ;
        companion object {
            /**
             * Any other value, such as 3 (collect) or the -1 read for a missing extra, yields null.
             */
            fun check(value: Int): NavBottom? = when (value) {
                HOME.value -> HOME
                MINE.value -> MINE
                BENEFITS.value -> BENEFITS
                TEATHER.value -> TEATHER
                else -> null
            }

            /**
             * Name lookup recognizes only HOME, MINE and BENEFITS; any other string, TEATHER
             * included, yields null.
             */
            fun check(name: String): NavBottom? = when (name) {

                HOME.name -> HOME
                MINE.name -> MINE
                BENEFITS.name -> BENEFITS
                else -> null
            }
        }
    }

    // home 顶部 tab
    enum class NavHomeTop(val value: Int) {
        RECOMMENDED(TAB_INDEX_0),
        toTheater(TAB_INDEX_1)
        ;
        companion object {
            /**
             * Value 0 or 1 maps to a top tab; any other value yields null.
             */
            fun check(value: Int): NavHomeTop? = when (value) {
                RECOMMENDED.value -> RECOMMENDED
                toTheater.value -> toTheater
                else -> null
            }

            /**
             * Takes the string stored under KEY_NAV_HOME_TOP ("path"). Null or an unknown name
             * yields null, which onNewIntent treats the same as RECOMMENDED.
             */
            fun check(name: String?): NavHomeTop? = when (name) {
                RECOMMENDED.name -> RECOMMENDED
                toTheater.name -> toTheater
                else -> null
            }
        }
    }

    /**
     * The class's toString, which is "class " followed by the full class name, used as the log
     * tag.
     */
    val TAG = MainActivity::class.java.toString()

    private lateinit var viewModel: MainViewModel

    /**
     * Set from getIntent() in onCreate and never replaced by onNewIntent, so setSplashContentView
     * and afterAdIntentAction always read the launch intent. Reading it before that assignment
     * would throw because the property is lateinit.
     */
    private lateinit var intent: Intent // 来自 onCreate

    private lateinit var reloadViewModel: ReloadViewModel

    var mPrivacyViewHelper: PrivacyViewHelper? = null // 福利页隐私提示

    /**
     * Guards preLoadRewardVideo so its preload and plugin update check run at most once per
     * instance.
     */
    private var mHasPreLoad = false // 只预加载一次

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private var timeFirstPressBack: Long = 0

    /**
     * Index of the selected tab. Only select writes it, and only after the bottom bar exists;
     * track events and back handling read it.
     */
    var currentTab: Int = 0

    /**
     * Becomes true at the end of initView. Until then setPosition does nothing and openRed only
     * records its request in mIsOpenRed.
     */
    private var mViewCreated = false

    /**
     * True when the system recreated the page with saved state; setSplashContentView then skips
     * the splash entirely.
     */
    private var isRestoreInstanceState = false

    private var isFirstToMain = true

    /** onCreate 时间, 毫秒为单位 */
    private var time:Long = -1

    // UI 相关
    private var mSplashHelper: SplashHelper? = null
    private lateinit var mBottomDivider: View
    private lateinit var mBottomTabView: BottomTabView
    private lateinit var mainRootView: LinearLayout
    private lateinit var mViewPager: ViewPager2
    private lateinit var mViewPagerAdapter: MainPagerAdapter
    private var mFloatFrameLayout: FrameLayout? = null

    /**
     * Consumed in finishJump, which opens it after the splash fades unless a red packet open is
     * pending.
     */
    private var linkUri: Uri? = null //深链需要携带的 uri
    /**
     * jumpToPage's delayed task hands this intent to tryGoBenefits and then clears it. A benefits
     * request that arrives before the splash exits is therefore retried once the main page shows.
     */
    private var onNewIntent: Intent? = null // 已启动时，跳转福利页

    /**
     * Set by openRed when the views do not exist yet; the tail of initView consumes it by opening
     * the benefits tab's red packet.
     */
    private var mIsOpenRed = false // 是否需要查看领取的红包
    /**
     * Mirrors onPause and onResume and is reported through isActivityPause.
     */
    private var mActivityPause = false

    /**
     * Built by NewUserTaskManager's show callback. If it was built while it could not be shown,
     * jumpToPage or setPosition shows it later.
     */
    private var mNewUserTaskView: NewUserTaskView? = null // 新用户任务弹窗
    /**
     * Points at this instance; agreePrivacy uses it as the context for launch events and hoist
     * data.
     */
    private var activityNew: MainActivity? = null
    /**
     * Returning true keeps this handler registered, so it runs on every idle pass of the main
     * looper. That lasts until an account name exists and preLoadRewardVideo removes it, or until
     * the page is destroyed.
     */
    var mIdleHandler = MessageQueue.IdleHandler {
        if (!TextUtils.isEmpty(account().name)) {
            preLoadRewardVideo()
        }
        true
    }

    /**
     * Set only on cold launch and used only for the startup timing trace in onCreate.
     */
    private var mainActivityOnCreateTime:Long = 0

    /**
     * Kept so that onDestroy can remove the same listener from the account service.
     */
    private var accountStatusListener: IAccountStatusListener? = null

    companion object {

        private const val HAS_REQUEST_NOTIFY_STATE = "main_has_request_notify_state"
        /**
         * Stored flag meaning the phone-state tip dialog was already offered once;
         * needRequestPhonePermission reads it.
         */
        private const val HAS_REQUEST_PHONE_STATE = "main_has_request_phone_state"
        const val KEY_HINT_BOTTOM_TAB_BUBBLE = "HINT_BOTTOM_TAB_BUBBLE"
        /**
         * Request code passed to EasyPermissions for the phone-state request.
         */
        private const val RC_PONE_STATE = 101

        val KEY_PAGE_AFTER_AD_ACTION = "KEY_PAGE_AFTER_AD_ACTION"

        /**  首页 tab 对应函数*/
        const val TAB_INDEX_0 = 0

        /**  剧场首页 tab 对应函数*/
        const val TAB_INDEX_1 = 1

        /**  福利 tab 对应函数*/
        const val TAB_INDEX_2 = 2

        /**  追剧 tab 对应函数*/
        const val TAB_INDEX_3 = 3

        /**  我的 tab 对应函数*/
        const val TAB_INDEX_4 = 4

        /**
         * Int extra holding the target tab index; IntentActionPkg reads -1 when it is missing.
         */
        val KEY_NAV_BOTTOM = "navPosition" // bottom
        val KEY_NAV_HOME_TOP = "path" // top in home
        /**
         * Boolean extra; when true, onNewIntent opens the red packet on the target tab.
         */
        val KEY_RED_OPEN = "redOpen"

        val KEY_NAV_THEATER_TOP_ONE = "KEY_NAV_THEATER_TOP_ONE"
        val KEY_NAV_THEATER_TOP_TWO = "KEY_NAV_THEATER_TOP_TWO"
        /**
         * MainActivity 带到 剧场页 的参数 客户端来源描述
         */
        val KEY_NAV_THEATER__SOURCE = "KEY_NAV_THEATER__SOURCE"

        /**
         * 剧场页 来源
         */
        val KEY_NAV_THEATER__SOURCE_FROM =  "KEY_NAV_THEATER__SOURCE_FROM"

        /**
         * MainActivity 带到 福利页 的参数 来源描述
         */
        val KEY_NAV_BENEFIT__SOURCE = "KEY_NAV_BENEFIT__SOURCE"

        val KEY_FLAG_SHOULD_SHOW_SPLASH_AD = "KEY_FLAG_SHOULD_SHOW_SPLASH_AD"

        /**
         * Router paths indexed by TAB_INDEX_0 to TAB_INDEX_4. getPath picks from this array or, in
         * teenager mode, from teenagerFragmentPaths, which differs only at positions 0 and 1.
         */
        private val fragmentPaths = arrayOf(
            "/main/collect/collect/collectpage",
            "/main/collect/theater/theatertabpage",
            "/main/web/welfare/",
            "/main/mine/mine/shortvideo_collectpage",
            "/main/mine/mine/shortvideo_minepage"
        )

        private val teenagerFragmentPaths = arrayOf(
            "/main/feed/player/teenagerFeed",
            "/main/feed/player/contentStore",
            "/main/web/welfare/",
            "/main/mine/mine/shortvideo_collectpage",
            "/main/mine/mine/shortvideo_minepage"
        )

        /**
         * Process-wide flag that jumpToPage sets when the splash exit starts, so a second call
         * does not repeat the exit. onCreate resets it for each new instance.
         */
        var jumpToPageFlg = false
        /**
         * Receives close() when the splash exit starts; it is set through getSplashStatus.
         */
        var listener: IMainProvider.OnSplashStatusListener? = null

        /**
         * The full-screen splash container created in initView. It lives in the companion, so
         * every instance shares it, and it is still referenced after removeSplashAdView detaches
         * it.
         */
        var mSplashView: FrameLayout? = null

        fun getIntent(
            context: Context, navBottom: Int = NavBottom.HOME.value,
            navHomeTop: String = NavHomeTop.RECOMMENDED.name, flags: Int = defIntentFlags(),
            sourceForBenefit: String? = null
        ): Intent{
            // Opens this page on tab navBottom with home top tab navHomeTop. The benefit source is
            // added only when it is non-empty, so tryGoBenefits reads null otherwise. With the
            // default flags a running instance receives onNewIntent instead of a new onCreate.
            return Intent(context, MainActivity::class.java).apply {
                setFlags(flags)
                putExtra(KEY_NAV_BOTTOM, navBottom)
                putExtra(KEY_NAV_HOME_TOP,navHomeTop)
                sourceForBenefit?.takeIf {it.isNotEmpty()}?.also {
                    putExtra(KEY_NAV_BENEFIT__SOURCE, sourceForBenefit)
                }
            }
        }

        fun getSplashStatus(value: IMainProvider.OnSplashStatusListener): Boolean {
            // Registers the listener that jumpToPage will close and reports whether the splash
            // exit has already started. A caller that gets true will not be closed by the exit
            // already under way.
            listener = value
            return jumpToPageFlg
        }

        /**
         * 跳转 main, 且执行 广告的 obj 中 的 PushData内容
         */
        fun goMainActivityAfterAdDoAction(
            context: Context, obj: Serializable, withSplashAd: Boolean? = true,
            flags: Int = defIntentFlags()
        ): Intent{
            // obj is read back by afterAdIntentAction and handled only when it is a PushData; on
            // cold launch onCreate also reports the launch as push-started for it. withSplashAd
            // goes in as a nullable Boolean object, so even null puts the key, and
            // shouldShowSplashAdFlag then reads the default true.
            return Intent().apply {
                putExtra(KEY_FLAG_SHOULD_SHOW_SPLASH_AD, withSplashAd)
                setFlags(flags)
                setClass(context, MainActivity::class.java)
                putExtra(KEY_PAGE_AFTER_AD_ACTION, obj)
            }
        }


        /**
         * 打开剧场 tab 栏
         *
         * @param navTheaterTopOne 剧场的第一层分类
         * @param navTheaterTopTwo 剧场的第二层分类
         */
        fun goTheaterTabIntent(
            context: Context,
            navBottom: Int = NavBottom.TEATHER.value,
            navTheaterTopOne: String? = null,
            navTheaterTopTwo: String? = null,
            from: String? = null,
            fromSource: String? = null,
            flags: Int = defIntentFlags()
        ): Intent{
            // IntentActionPkg reads these extras back and passes them to goTheater, which writes
            // them into the theater fragment's arguments. Null values are stored as null.
            return Intent(context, MainActivity::class.java).apply {
                setFlags(flags)
                putExtra(KEY_NAV_BOTTOM, navBottom)
                putExtra(KEY_NAV_THEATER_TOP_ONE, navTheaterTopOne)
                putExtra(KEY_NAV_THEATER_TOP_TWO, navTheaterTopTwo)
                putExtra(KEY_NAV_THEATER__SOURCE, from)
                putExtra(KEY_NAV_THEATER__SOURCE_FROM, fromSource)
            }
        }

        /**
         * If an instance already runs in the target task, the activities above it are cleared and
         * the intent arrives in onNewIntent rather than a new onCreate.
         */
        fun defIntentFlags(): Int =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

    }

    /**
     * Reads every routing extra from an intent once, so that intentAction, onNewIntent and
     * tryGoBenefits parse it the same way. Missing strings are null, and a missing tab is -1,
     * which navBottom() turns into null.
     */
    private inner class IntentActionPkg(intent: Intent) {
        var navBottom = intent.getIntExtra(KEY_NAV_BOTTOM, -1)
        var navHomeTop = intent.getStringExtra(KEY_NAV_HOME_TOP)
        var navTheaterTopOne = intent.getStringExtra(KEY_NAV_THEATER_TOP_ONE)
        var navTheaterTopTwo = intent.getStringExtra(KEY_NAV_THEATER_TOP_TWO)
        var navTheaterFrom = intent.getStringExtra(KEY_NAV_THEATER__SOURCE)
        var tryRedOpen = intent.getBooleanExtra(KEY_RED_OPEN, false)
        var jumpFrom = intent.getStringExtra(KEY_NAV_THEATER__SOURCE_FROM)
        var navBenefitFrom = intent.getStringExtra(KEY_NAV_BENEFIT__SOURCE)
        fun navBottom(): NavBottom? = NavBottom.check(navBottom)
        fun navHomeTop(): NavHomeTop? = NavHomeTop.check(navHomeTop)
    }

    internal fun getCurrentFragmentViewTrack(): IViewTrack?{
        // Returns the current tab fragment's view tracker only if the fragment is a FragmentBase
        // whose tracker is initialized. Otherwise it returns null, so exposure calls get no
        // tracker instead of reading an uninitialized one.
        return (mViewPagerAdapter.getFragment(currentTab) as? FragmentBase)?.takeIf {
            it.isViewTrackInitialized()
        }?.mViewTrack
    }

    /**
     * Outermost view, set as content. Its children are added in z order: the main column, then the
     * float layer, then the splash layer on top.
     */
    lateinit var rootView: LayoutMonitorRelativeLayout

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThirdWebUtil.setBehaviorResultListener{
        }
        // Reset because the flag lives in the companion and may still be true from an earlier
        // instance in the same process. While it stays true, jumpToPage returns early and the
        // splash layer is never faded out.
        jumpToPageFlg = false
        Log.e("init-time", "Application create  time :" + (System.currentTimeMillis() - EvaApplication.getApplicationAttachTime()))
        activityNew = this
        // Only the presence of saved state is used; onRestoreInstanceState discards the bundle
        // itself.
        isRestoreInstanceState = savedInstanceState != null
        LOG.I(TAG, "isRestoreInstanceState:$isRestoreInstanceState")
        time = System.currentTimeMillis()

        if (EvaApplication.isColdLaunch){
            com.torbedor.incentive.redpackage.goldegg.utils.Util.addColdLaunchCount()
            mainActivityOnCreateTime = System.currentTimeMillis()
        }
        // Must run first. It sets the content view and creates the bottom bar, pager and splash
        // layer that later steps such as intentAction and the privacy flow touch.
        initView()

        ImmersionBar.with(this).fullScreen(false).statusBarDarkFont(true)
            .navigationBarColorInt(Color.TRANSPARENT).navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init()
        // Must come before tryShowPrivacyDialog, whose splash branch reads this field.
        intent = getIntent()
        // On the first instance of a process, the launch is reported as push-started when the
        // intent carries a PushData for after-ad handling, and as icon-started otherwise.
        if (EvaApplication.isColdLaunch){
            val serializableExtra = intent.getSerializableExtra(KEY_PAGE_AFTER_AD_ACTION)
            if (serializableExtra is PushData) {
                LibBusinessPush.logE("冷启动埋点Push")
                sendLaunchEvent("cold", "push") { serializableExtra }
            } else {
                sendLaunchEvent("cold", "icon")
            }
            sendActiveEvent("cold", "icon")
        }

        registerNetworkChangeBroadcast()
        initSmartRefreshLayout()

        // The privacy dialog or splash starts here, before viewModel is assigned. viewModel is
        // read only later, from callbacks such as the end of the one-second fade.
        tryShowPrivacyDialog()

        observeLoginState()

        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        observeTouFangStart()
        // 投放回退桌面处理
        observeTouFang()

        initObservers()



        // Startup trace example: attach at 1000 ms, application onCreate at 1200 and this onCreate
        // at 1900 give a splash span of 200 and an index span of 900. The trace is sent on the IO
        // dispatcher.
        if (EvaApplication.isColdLaunch) {
            val calculateIndex = mainActivityOnCreateTime - EvaApplication.getApplicationAttachTime()
            val calculateSplash =
                EvaApplication.getApplicationOnCreateTime() - EvaApplication.getApplicationAttachTime()
            val initTechTrace = InitTechTrace(calculateSplash, calculateIndex)
            GlobalScope.launch(Dispatchers.IO) {
                InitTechTrace.trace(initTechTrace)
            }
            NotifyPermission.addColdLaunchCount()
        }
        // Cleared so that later instances in the same process skip the cold-launch reports.
        EvaApplication.isColdLaunch = false
        SplashAdManager.registerHotSplashObserver(this)

        // Registered only when no account name exists yet. When "1" arrives, the tab exposure is
        // reported and delivery data is fetched once, guarded by getDeliveryDataFLg, using four
        // stored strings that default to empty.
        if (TextUtils.isEmpty(account().name)){
            // 判断是否获取到访客信息，如果获取到访客信息的话才发送
            LiveDataBus.get().withSticky("key_get_first_visitor_info", String::class.java).observe(this, Observer {
                if (it == "1"){
                    exposureTrackEvent()
                    if (!AppInitializer.getDeliveryDataFLg){
                        AppInitializer.getDeliveryData(SPHelperTemp.getInstance().getString("gtcId", ""), SPHelperTemp.getInstance().getString("umengZid", ""), SPHelperTemp.getInstance().getString("csjDid", ""), SPHelperTemp.getInstance().getString("userMeta", ""))
                    }

                }
            })
        }
        // Routes the launch intent to the benefits or theater tab; other targets stay on the
        // default tab 0. mViewCreated is already true here, so setPosition takes effect.
        intentAction(getIntent())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // 获取深链携带的 uri
        val intent = getIntent()
        // The deep-link uri is kept for finishJump.
        if (intent != null && intent.data != null) {
            linkUri = intent.data
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Window attach is when the splash helper, present only if privacy was already agreed,
        // starts loading. A failed load schedules the timeout message 3000 ms later.
        initScreenAd()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Passes an empty bundle, so the saved view hierarchy state is not reapplied.
        super.onRestoreInstanceState(Bundle())
    }

    override fun isActivityPause(): Boolean = mActivityPause

    override fun onForeground() {
        val agreePrivacy = MainProviderObj.isPrivacyAgreed()

        // The hot splash check runs only when privacy was agreed, teenager mode is off and the
        // splash layer is not showing. A null splash view counts as not showing.
        if (agreePrivacy && !TeenagerManager.isInTeenagerMode()) {
            if (mSplashView?.visibility != View.VISIBLE) {
                SplashHelper.checkShowHotSplashActivity(this)
            }
        }
    }

    override fun onBackground() {
    }

    /**
     * 跳转主页面, 只在 mSplashHelper 已初始化时生效
     * @param from : 调用来源
     */
    override fun jumpToMain(from: String) {
        // Calls that arrive before initSplashHelper, or on privacy paths that make no helper, do
        // nothing; agreePrivacy calls enterMain directly instead.
        if (mSplashHelper == null) {
            return
        }
        enterMain(from)
    }

    private fun tryGoBenefits(intent: Intent): Boolean? {
        val pack = IntentActionPkg(intent)
        // Returns null when the intent does not target BENEFITS, and true after switching to that
        // tab; callers ignore the value.
        if (pack.navBottom() != NavBottom.BENEFITS) return null
        // 来自推送时上报点击
        if (VideoHistoryNotification.pushClickGoBenefitFlag() == pack.navBenefitFrom) {
            VideoHistoryNotification.trackHistoryNotifyClick("领金币")
        }
        setPosition(pack.navBottom)
        return true
    }

    private fun intentAction(intent: Intent) { // 目前只针对冷启动
        val pack = IntentActionPkg(intent)
        // Only BENEFITS and TEATHER are handled; HOME, MINE and unknown values stay on the default
        // tab.
        when (pack.navBottom()) {
            NavBottom.BENEFITS -> {
                tryGoBenefits(intent)
            }
            NavBottom.TEATHER -> {
                goTheater(pack.navTheaterTopOne, pack.navTheaterTopTwo, pack.navTheaterFrom)
            }
            else -> null
        }
    }

    override fun onNewIntent(intent: Intent) {
        // 记录下来, 供 jumpToPage 延迟处理
        onNewIntent = intent
        // Stored before routing so that jumpToPage's delayed task can retry a benefits request
        // once the splash exit runs.
        super.onNewIntent(intent)
        val pack = IntentActionPkg(intent)
        // A missing or unknown navBottom skips all routing, including the red packet open.
        pack.navBottom()?.also { navBottom ->
            when (navBottom) {
                NavBottom.BENEFITS -> tryGoBenefits(intent)
                NavBottom.TEATHER -> goTheater(pack.navTheaterTopOne, pack.navTheaterTopTwo, pack.navTheaterFrom,  pack.jumpFrom)
                else ->  {
                    // For HOME and MINE, the home top tab picks the type. navBottom 0 with path
                    // "toTheater" becomes setPosition(0, 1), which redirects to tab 1. navBottom 4
                    // goes to tab 4 whatever the path, because setPosition redirects only position
                    // 0.
                    val navHomeTop = pack.navHomeTop()
                    if (navHomeTop == NavHomeTop.toTheater){
                        setPosition(pack.navBottom, 1)
                    } else{
                        setPosition(pack.navBottom, 0)
                    }
                }
            }

            if (pack.navBottom() != null && pack.tryRedOpen) {
                // openRed acts only when the page at that tab is an IncentiveCenterFragment. For
                // example, a HOME target with redOpen true changes nothing more.
                openRed(pack.navBottom)
            }
        }
    }

    fun goTheater(topTabOne: String? = null, topTabTwo: String? = null, from: String? = null, sourceFrom: String?=null) {

        // tab 定向
        setPosition(TAB_INDEX_1)

        if (!::mViewPagerAdapter.isInitialized) return
        val fragment = mViewPagerAdapter.getFragment(TAB_INDEX_1)
        if (fragment !is FragmentBase) return
        // 二三层定向
        val argument = fragment.arguments ?: Bundle()
        argument.putString("THEATER_PAGE_NAV_TOP_ONE_TAB_KEY", topTabOne)
        argument.putString("THEATER_PAGE_NAV_TOP_TWO_TAB_KEY", topTabTwo)
        argument.putString("THEATER_PAGE_NAV__FROM_WHERE_KEY", from)
        argument.putString("THEATER_PAGE_NAV__FROM_SOURCE", sourceFrom)
        LOG.I(TAG, "mainFrag 发出信息 -> $argument")

        fragment.arguments = argument
        // Lets the fragment, which already exists in the adapter, read the updated arguments
        // again.
        fragment.argumentsCheck()
    }

    fun hintBottomTabBubble() {
        // Does nothing when called before initView has created the bottom bar.
        if (::mBottomTabView.isInitialized) {
            mBottomTabView.dismissBubble()
        }
    }

    override fun removeSplashAdView() {
        // Setting GONE is what jumpToPage checks, so once this runs, later jumpToPage calls skip
        // the exit block. Detaching the view also stops it from covering the tabs.
        var splashView = mSplashView ?: return
        splashView.visibility = View.GONE
        val parent = splashView.parent
        if (parent is ViewGroup) {
            parent.removeView(splashView)
        }
    }

    private fun initObservers() {
        viewModel.welfareTabGuideState.observe(this, Observer { tab ->
            LOG.e("xxxxxxx welfareTabGuideState 收到消息 当前 tab $currentTab")
            // A non-null tab makes the bar sync its selection with currentTab before it shows the
            // welfare guide; null values are ignored.
            if (tab != null) {
                mBottomTabView.setTabIndex(currentTab)
                mBottomTabView.showWelfareGuide(tab)
            }
        })
        LiveDataBus.get().with(KEY_HINT_BOTTOM_TAB_BUBBLE, Boolean::class.java).observe(this, Observer {
            // A true value dismisses the benefits bubble; other values are ignored.
            if (it == true) {
                LOG.D("BottomTabView", "点击挂件，需要隐藏 福利页起泡！")
                hintBottomTabBubble()
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun initSmartRefreshLayout() {
        // These are static SmartRefreshLayout defaults. They apply to every refresh layout created
        // afterwards in the process, not only in this page, and they resolve colors and drawables
        // through this activity's resources.
        SmartRefreshLayout.setDefaultRefreshInitializer { context, layout ->
            layout.setEnableAutoLoadMore(true)
            layout.setEnableOverScrollDrag(false)
            layout.setEnableOverScrollBounce(true)
            layout.setEnableLoadMoreWhenContentNotFull(true)
            layout.setEnableScrollContentWhenRefreshed(true)
            val colorPrimary = resources.getColor(R.color.colorPrimary)
            val white = resources.getColor(R.color.white)
            LOG.D(TAG, "initSmartRefreshLayout : colorPrimary $colorPrimary , white $white")
            layout.setPrimaryColors(colorPrimary, white)
            layout.setFooterMaxDragRate(4.0f)
            layout.setFooterHeight(45.0f)
        }
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            layout.setEnableHeaderTranslationContent(true)
            ClassicsHeader(context).apply {
                setProgressDrawable(resources.getDrawable(R.drawable.loading))
            }
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            CommonRefreshFooter(context)
        }
    }

    private fun getPath(position: Int): String {
        // position must be 0 to 4. Teenager mode swaps the feed and content-store pages in at
        // positions 0 and 1.
        if (TeenagerManager.isInTeenagerMode()) {
            return teenagerFragmentPaths[position]
        }
        return fragmentPaths[position]
    }

    private fun makeFragment(position: Int): Fragment {
        val path = getPath(position)
        // When the router has no page for the path, a blank placeholder labelled with the position
        // and path is used, so the pager always holds five pages.
        return Router.getInstance().getFragment(path)
            ?: BlankFragment.newInstance("主tab $position\n\n$path")
    }

    private fun initView() {
        // Registered before the views are built, so the first idle pass after setup can already
        // trigger the preload.
        Looper.myQueue().addIdleHandler(mIdleHandler)
        rootView = LayoutMonitorRelativeLayout(this).apply{
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            fitsSystemWindows = false
        }

        mainRootView = LinearLayout(this).apply {
            id = R.id.main_root_view

            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            orientation = LinearLayout.VERTICAL

            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.lib_bussiness_resource_recommend_bg))

            fitsSystemWindows = false
        }

        rootView.addView(mainRootView)
        with(rootView){

            // Float layer: a FrameLayout holding the cash widget and the cash-amount widget. Each
            // is wrapped in a FloatManager registered with its proxy for this activity, and
            // select, onResume and onFragmentResume later find both again by tag.
            FrameLayout(this@MainActivity).also { parent ->

                parent.tag = "tag_main_float_parent"
                mFloatFrameLayout = parent

                CashFloatView(this@MainActivity).also { crashFloatView ->
                    crashFloatView.tag = "tag_crash_float_view_tag"
                    var floatManager = FloatManager().with(
                        this@MainActivity, crashFloatView, parent
                    )
                    CashFloatManagerProxy.addFloatManager(
                        this@MainActivity, floatManager
                    )

                    // A tap opens the widget's page. For an account with a non-empty name it also
                    // clears the balance update flag and pushes an empty state map to the view
                    // model.
                    crashFloatView.setOnFloatClickListener {
                        crashFloatView.jumpPage()
                        var hasLogin = account().name.isNotEmpty()
                        if (hasLogin) {
                            account().clearBalanceUpdateFlag()
                            viewModel.updateBalanceState(HashMap())
                        }
                    }
                }

                CashNumFloatView(this@MainActivity).also { numFloatView ->
                    numFloatView.tag = "tag_crash_num_float_view_tag"
                    FloatManager().with(
                        this@MainActivity, numFloatView, parent
                    ).also { floatManager ->
                        CashNumFloatManagerProxy.addFloatManager(
                            this@MainActivity,
                            floatManager
                        )
                    }

                    numFloatView.setOnFloatClickListener {
                    }
                }
            }.let{
                // The margins confine the float layer to the area between the status bar and the
                // bottom tab bar.
                val layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                layoutParams.topMargin = Util.getStatusBarHeight()
                layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.tab_bar_height)
                addView(it, layoutParams)
            }


            mViewPager = ViewPager2(this@MainActivity).apply {
                id = R.id.main_view_pager

                // Height 0 with weight 1 lets the pager take all the space the divider and tab bar
                // leave in the column.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
                )

                // 关闭左右滑动
                isUserInputEnabled = false

                // With privacy agreed, -1 (ViewPager2's default) leaves page retention to
                // RecyclerView; otherwise one page on each side is kept. finishJump raises the
                // limit later in steps.
                offscreenPageLimit = if (IMainProvider.insOrNull()?.isPrivacyAgreed() == true) -1 else 1
            }
            mainRootView.addView(mViewPager)

            View(this@MainActivity).apply {
                id = R.id.divider

                // The divider has zero height unless teenager mode gives it height below.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                )
                // 设置分割线
                setBackgroundColor(Color.parseColor("#1A222222"))
            }.also {mBottomDivider = it}
            mainRootView.addView(mBottomDivider)

            BottomTabView(this@MainActivity).apply {
                id = R.id.tab_bottom_container

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.tab_bar_height)
                ).apply{
                    gravity = Gravity.BOTTOM
                }
                // The bar reports clicks back through onIndex0Click to onIndex4Click once
                // setTabClickListener is called below.
                setTrackable(this@MainActivity.mViewTrack)
            }.also { mBottomTabView = it }
            mainRootView.addView(mBottomTabView)

            // Splash layer: added last, so it lies above the main column and the float layer. The
            // empty click listener keeps taps from reaching the tabs underneath while it shows.
            FrameLayout(this@MainActivity).apply {
                id = R.id.id_welcome

                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // 设置启动背景页
                setBackgroundResource(R.drawable.bg_app_start)
                setOnClickListener {
                    // 点击事件拦截
                }
            }.also { mSplashView = it }
            addView(mSplashView)

            setContentView(rootView)
        }

        mainRootView.setBackgroundColor(defBgColor())

        mBottomTabView.highlightTab(TAB_INDEX_0)

        // Teenager mode hides the tab bar and gives the divider an 8 px height in its place.
        if (TeenagerManager.isInTeenagerMode()){
            mBottomTabView.visibility = View.GONE
            (mBottomDivider.getLayoutParams() as LinearLayout.LayoutParams).apply {
                height = 8
            }
        }

        // All five pages are created up front, one per TAB_INDEX. getFragment(index) can therefore
        // return them for goTheater, changeTab, openRed and onBackPressed.
        mViewPagerAdapter = MainPagerAdapter(this).apply {
            addFragment(TAB_INDEX_0, makeFragment(TAB_INDEX_0), getPath(TAB_INDEX_0))
            addFragment(TAB_INDEX_1, makeFragment(TAB_INDEX_1), getPath(TAB_INDEX_1))
            addFragment(TAB_INDEX_2, makeFragment(TAB_INDEX_2), getPath(TAB_INDEX_2))
            addFragment(TAB_INDEX_3, makeFragment(TAB_INDEX_3), getPath(TAB_INDEX_3))
            addFragment(TAB_INDEX_4, makeFragment(TAB_INDEX_4), getPath(TAB_INDEX_4))
        }

        mViewPager.adapter = mViewPagerAdapter

        mBottomTabView.setTabClickListener(this)

        NewUserTaskManager.setListener(object :NewUserTaskManager.NewUserTaskListener{
            override fun done() {
                // Requires both a usr request parameter and an account name, and that the
                // soft-update pop allows another pop, before the new-user task pop is marked done.
                if (TextUtils.isEmpty(http().getUrlParam("usr")) || account().name.length == 0) {
                    LOG.I("NewUserTaskView", "无用户信息，return")
                    return
                }
                if (!PopManager.canShowSoftUpdatePop()) {
                    return
                }

                PopManager.setNewUserTaskPopDone(true)

            }


            override fun notShow() {
                // While the task view is on screen nothing changes. Otherwise the update-dialog
                // flag is set and the done path runs.
                if(mNewUserTaskView != null){
                    if(mNewUserTaskView!!.isShowing()){
                        return
                    }
                }
                if (!NewUserTaskManager.updateDialogHasShowed) {
                    NewUserTaskManager.updateDialogHasShowed = true
                }

                done()
            }

            override fun show(newUserTaskBean: NewUserTaskBean) {
                // Runs on the UI thread. In teenager mode or on the benefits tab nothing is built.
                // On tab 1 the view is built only outside the undertake page; on tabs 0, 3 and 4
                // it is always built. It is shown at once only after the splash exit has started
                // and when the recommend hoist is not inserted; otherwise jumpToPage or
                // setPosition shows it later.
                HandlerUtil.runOnUiThread {
                    if (TeenagerManager.isInTeenagerMode()){
                        return@runOnUiThread
                    }
                    if (mViewPager.currentItem != TAB_INDEX_2){
                        if (mViewPager.currentItem==TAB_INDEX_1){
                            if (!ChannelInsertHelper.isInEnterUnderTakePage()){
                                mNewUserTaskView = NewUserTaskView(this@MainActivity, mViewTrack).setTotalMoney(newUserTaskBean)
                                if (jumpToPageFlg&&!shouldHideNewUserTaskOnRecommend()){
                                    mNewUserTaskView?.show()
                                }
                            }
                        }else{
                            mNewUserTaskView = NewUserTaskView(this@MainActivity, mViewTrack).setTotalMoney(newUserTaskBean)
                            if (jumpToPageFlg&&!shouldHideNewUserTaskOnRecommend()){
                                mNewUserTaskView?.show()
                            }
                        }
                    }
                }
            }
        })

        // Marks setup as complete; from here setPosition and openRed act immediately.
        mViewCreated = true

        // A red packet request that openRed recorded before setup is replayed on the benefits tab.
        if (mIsOpenRed) {
            mIsOpenRed = false
            setPosition(TAB_INDEX_2, 0)
            openRed(TAB_INDEX_2)
        }
    }

    @Suppress("DEPRECATION")
    private fun defBgColor() = resources.getColor(R.color.lib_bussiness_resource_recommend_bg)

    /**
     * 是否应该隐藏新人任务
     */
    private fun shouldHideNewUserTaskOnRecommend(): Boolean {
        // Only the home tab can hide the new-user view, and only when the hoist provider reports
        // an insertion in recommend. A missing provider means the view is not hidden.
        if (mViewPager.currentItem == TAB_INDEX_0) {
            IHoistProvider.insOrNull()?.let {
                return it.isHoistInsertedInRecommend()
            }
        }
        return false
    }

    private fun tryToRequestPhone() { // 首页 tab 时机
        // Asks only if the prompt was never offered, the OS is below Android 10, the permission is
        // missing and the privacy dialog is not open. The flag is stored before the dialog shows,
        // so cancelling still counts and the prompt is not offered again.
        if (needRequestPhonePermission() && !hasPhonePermission() && !isPrivacyDialogShowing) {
            SPHelperTemp.getInstance().setBoolean(HAS_REQUEST_PHONE_STATE, true)
            showTipsDialog()
        }
    }

    private fun showTipsDialog() {
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_phone_status_permission, null, false)

        // Width is 75% of the display width; for example, 1080 px gives 810 px. Neither the back
        // key nor an outside tap closes it.
        var zySureDialog : ZYDialog? = ZYDialog.newDialog(this)
            .setGravity(Gravity.CENTER)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setWindowWidth((device().displayWidth * 0.75f).toInt())
            .setRootView(rootView)
            .create()

        // Confirm closes the tip and starts the system request; cancel only closes it.
        rootView.findViewById<View>(R.id.tv_sure).setOnClickListener {
            zySureDialog?.dismiss()
            requestPhoneState()
        }

        rootView.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            zySureDialog?.dismiss()
        }

        zySureDialog?.show()
    }

    private fun requestPhoneState() {
        // The system request is posted to the view's queue, so it runs after this call returns.
        // The explanatory popup shown meanwhile is dismissed by onPermissionsGranted or
        // onPermissionsDenied.
        mainRootView.post {
            EasyPermissions.requestPermissions(this@MainActivity, this@MainActivity.getString(R.string.rationale_location_contacts), RC_PONE_STATE, Manifest.permission.READ_PHONE_STATE)
        }
        // 弹窗形式管理该权限
        PermissionUtils.showPrivacyPopupWindow(this)
    }

    private fun needRequestPhonePermission() = !(SPHelperTemp.getInstance().getBoolean(HAS_REQUEST_PHONE_STATE, false)) &&
            // 29 代表 Android 10
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    private fun hasPhonePermission() = EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this page.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        PermissionUtils.dismissPrivacyPopupWindow()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        PermissionUtils.dismissPrivacyPopupWindow()
    }

    override fun onIndex0Click() {
        LOG.e("xxxxxxx select pos:onIndex0Click")
        // select runs first, so currentTab already holds the new tab when the click is tracked.
        // The phone permission prompt is tied to opening the home tab.
        select(TAB_INDEX_0)


        onClickTrackEvent(currentTab)

        mViewPager.setCurrentItem(TAB_INDEX_0, false)

        tryToRequestPhone()
    }

    private fun exposureTrackEvent() {
        LOG.D("MainFragment", "exposureTrackEvent: ${!SplashAdManager.isShowingAd()}")
        // Reports the current tab's exposure only while no splash ad shows and an account name
        // exists.
        if (!SplashAdManager.isShowingAd()) {
            val jsonObject = JSONObject()
            appendJson(jsonObject)
            if (!TextUtils.isEmpty(account().name)) {
                mViewTrack.doTrackEvent("get_mod_tabbar", jsonObject)
            }
        }
    }

    private fun onClickTrackEvent(index: Int) {
        // Every tab click also calls NewUserTaskManager.onResume.
        NewUserTaskManager.onResume()
        val jsonObject = JSONObject()


        appendJson(jsonObject, index)

        val mainProvider = Router.getInstance().getProvider("/main/main/main/") as? IMainProvider
        // The from_page fields come from the page that the main provider reports as resumed.
        // putIfAbsent keeps any value already in the object.
        mainProvider?.getCurrentOnResumePageInfo()?.also { startPage ->
            startPage.first?.also {
                jsonObject.putIfAbsent("from_page", it)
            }

            startPage.second?.also {
                jsonObject.putIfAbsent("from_page_type", it)
            }
        }

        mViewTrack.doTrackEvent("click_mod_tabbar", jsonObject)
    }

    private fun appendJson(jsonObject: JSONObject, index: Int = currentTab) {
        // Fills page, page_type and content for the given tab, which defaults to currentTab. Tab 0
        // singles out only RECOMMENDED: any other top tab name, including null when the collect
        // provider is absent, is reported as the rank page.
        when (index) {
            TAB_INDEX_0 -> {
                val tabName: String? = ICollectProvider.insOrNull()?.getCurrentTabName()
                val title = if (tabName == "RECOMMENDED") "推荐feed页" else "排行榜页"
                val typeName = if (tabName == "RECOMMENDED") "recommendfeed" else "rank"
                jsonObject.putIfAbsent("page", title)
                jsonObject.putIfAbsent("page_type", typeName)
                jsonObject.putIfAbsent("content", "推荐")
            }
            TAB_INDEX_1 -> {
                jsonObject.putIfAbsent("page", "剧场")
                jsonObject.putIfAbsent("page_type", "theater")
                jsonObject.putIfAbsent("content", "剧场")
            }
            TAB_INDEX_2 -> {
                jsonObject.putIfAbsent("page", "福利页")
                jsonObject.putIfAbsent("page_type", "welfare")
                jsonObject.putIfAbsent("content", "福利")
            }
            TAB_INDEX_3 -> {
                jsonObject.putIfAbsent("page", "追剧页")
                jsonObject.putIfAbsent("page_type", "collect")
                jsonObject.putIfAbsent("content", "追剧")
            }
            TAB_INDEX_4 -> {
                jsonObject.putIfAbsent("page", "我的页")
                jsonObject.putIfAbsent("page_type", "mine")
                jsonObject.putIfAbsent("content", "我的")
            }
        }
    }

    override fun onIndex1Click() {
          LOG.e("xxxxxxx select pos:onIndex1Click")
        select(TAB_INDEX_1)

        onClickTrackEvent(currentTab)

        mViewPager.setCurrentItem(TAB_INDEX_1, false)
    }

    override fun onIndex2Click() {
        LOG.e("xxxxxxx select pos:onIndex2Click")
        select(TAB_INDEX_2)
        onClickTrackEvent(currentTab)

        mViewPager.setCurrentItem(TAB_INDEX_2, false)
    }

    override fun onIndex3Click() {
        LOG.e("xxxxxxx select pos:onIndex3Click")
        select(TAB_INDEX_3)
        onClickTrackEvent(currentTab)

        mViewPager.setCurrentItem(TAB_INDEX_3, false)
    }

    override fun onIndex4Click() {
        LOG.e("xxxxxxx select pos:onIndex4Click")
        select(TAB_INDEX_4)
        onClickTrackEvent(currentTab)

        mViewPager.setCurrentItem(TAB_INDEX_4, false)
    }

    private fun select(pos: Int) {
        LOG.e("xxxxxxx select pos:$pos")
        LOG.D("tabtrace", "mainTabPos pos:$pos")
        // Recorded before the guard, so even calls made before the bottom bar exists save the
        // position.
        PageRecordSp.setInt("MAIN_ACTIVITY_TAB_POS", pos)
        if (!::mBottomTabView.isInitialized) return

        currentTab = pos

        // Small-amount notices run only while the home tab is selected.
        if (pos != TAB_INDEX_0) {
            SmallAmountNotifyManager.onActivityPause()
        } else {
            SmallAmountNotifyManager.onActivityResume()
        }

        mBottomTabView.highlightTab(pos)

        // Floats show on tabs 0, 1 and 3 and hide on 2 and 4. They are reloaded and repositioned
        // only when the layer was hidden before. For example, going from tab 2 to tab 3 refreshes
        // them, while going from 0 to 1 leaves them as they are.
        if (pos != TAB_INDEX_2 && pos != TAB_INDEX_4){
            if (mFloatFrameLayout == null || mFloatFrameLayout!!.visibility != View.VISIBLE){
                mFloatFrameLayout?.findViewWithTag<CashFloatView>("tag_crash_float_view_tag")?.also { crashFloatView ->
                    crashFloatView.loadCashTask()
                    crashFloatView.setOrientation(requestedOrientation)
                    crashFloatView.setLayoutParamsWhenShow()
                    crashFloatView.refreshPositionAndSyncCashNum()
                }
                mFloatFrameLayout?.findViewWithTag<CashNumFloatView>("tag_crash_num_float_view_tag")?.also { numCrashFloatView ->

                    numCrashFloatView.loadMoneyInfo()
                    numCrashFloatView.setOrientation(requestedOrientation)
                    numCrashFloatView.setLayoutParamsWhenShow()
                    numCrashFloatView.refreshPositionAndEnsureNoOverlap()
                }
            }
            mFloatFrameLayout?.visibility = View.VISIBLE
        } else {
            mFloatFrameLayout?.visibility = View.GONE
        }

        // Home uses a black navigation bar with light icons and light status text; every other tab
        // uses white bars with dark icons and text.
        if (pos == TAB_INDEX_0) {
            ImmersionBar.with(this).fullScreen(false).transparentStatusBar()
                    .navigationBarColorInt(Color.BLACK).navigationBarDarkIcon(false)
                    .statusBarDarkFont(false).hideBar(BarHide.FLAG_SHOW_BAR).
            init()
            mainRootView.setBackgroundColor(defBgColor())
        } else {
            if (pos == TAB_INDEX_2) {
                mPrivacyViewHelper?.updatePrivacyView(false)
            }

            // 追剧 && 我的
            if (pos == TAB_INDEX_3 || pos == TAB_INDEX_4) {
                // Tabs 3 and 4 ask the main provider to show its half-screen login dialog.
                IMainProvider.insOrNull()?.showHalfLoginDialog()
            }

            ImmersionBar.with(this).fullScreen(false).transparentStatusBar()
                    .navigationBarColorInt(Color.WHITE).navigationBarDarkIcon(true)
                    .hideBar(BarHide.FLAG_SHOW_BAR).statusBarDarkFont(true).init()
            mainRootView.setBackgroundColor(Color.WHITE)
        }
    }

    private fun initScreenAd() {
        mSplashHelper?.also {
            it.initAdManager()
            val loadRet: Boolean = it.load()
            if (!loadRet) { // 加载失败时 3s 后发送超时消息
                it.sendEmptyMessageDelayed(SplashHelper.MSG_TIMEOUT, 3000)
            }
        }
    }

    private fun initSplashHelper() {
        // Created only in the agreed-privacy branch of tryShowPrivacyDialog. jumpToMain,
        // initScreenAd and the lifecycle forwards act only once it exists.
        mSplashHelper = SplashHelper()
        mSplashHelper?.setSplashActionListener(this)
    }

    /**
     * 是否需要显示开屏广告
     *
     * 定义
     * [KEY_FLAG_SHOULD_SHOW_SPLASH_AD]
     *
     * @param intent : 用于判断入参
     * @return true: 外部明确需要显示开屏广告 false: 外部明确需要不显示开屏广告 null:外部不影响
     */
    private fun shouldShowSplashAdFlag(intent: Intent): Boolean? {
        // Three results: a missing key gives null; a present key gives its Boolean value, or true
        // when the stored value is null or not a Boolean.
        if (intent.extras?.containsKey(KEY_FLAG_SHOULD_SHOW_SPLASH_AD) != true) {
            LibBusinessPush.logI("不包含 : $KEY_FLAG_SHOULD_SHOW_SPLASH_AD")
            return null
        } else {
            val aBoolean = intent.getBooleanExtra(KEY_FLAG_SHOULD_SHOW_SPLASH_AD, true)
            LibBusinessPush.logI("根据 $KEY_FLAG_SHOULD_SHOW_SPLASH_AD , 此调用意在继续展示广告内容 $aBoolean")
            return aBoolean
        }
    }

    private fun setSplashContentView() {
        // After a restore the splash is skipped and the main page is entered at once.
        if (isRestoreInstanceState) {
            jumpToMain("isRestoreInstanceState")
            return
        }
        // The intent flag can only widen the cold-splash decision: true forces the ad, while false
        // or a missing key leaves the answer as it is. Teenager mode always skips the ad.
        var show = SplashHelper.isNeedShowColdSplashAd(intent)
        if (!show) {
            val showSplashAdFlag = shouldShowSplashAdFlag(intent)
            if (showSplashAdFlag == true) {
                show = true
            }
        }
        if (show && !TeenagerManager.isInTeenagerMode()) {
            setSplashAdContentView()
        } else {
            jumpToMain("setSplashContentView")
        }
    }

    private fun setSplashAdContentView() {
        val adView: View? = mSplashHelper?.getSplashAdView(this)
        var show = false
        // Without an ad view or a splash container nothing is added, and the page is entered at
        // once; the default background image then fades.
        if (adView != null) {
            Log.e("init-time", " addView :" + System.currentTimeMillis())
            if (null != mSplashView) {
                mSplashView?.addView(adView)
                show = true
            }
        }
        if (!show) {
            LOG.D(TAG, "广告插件没有安装好，或者 没有配置广告策略，本次展示默认图")
            jumpToMain("setSplashAdContentView")
        }
    }

    private fun afterAdIntentAction() { // 来自广告 红包封面 的行为
        // Reads the launch intent field, so a PushData delivered later through onNewIntent is not
        // handled here.
        val any = intent.getSerializableExtra(KEY_PAGE_AFTER_AD_ACTION)
        if (any is PushData) {
            Push.notificationClickToSkyCoverActual(any)
        }
    }

    /**
     * Entry used by agreePrivacy and jumpToMain; it reaches jumpToPage without the helper check.
     */
    fun enterMain(from: String) {
        jumpToPage(from)
    }

    private fun jumpToPage(from: String) {
        LOG.I("SplashView_MainActivity", "jumpToPage:$from")

        // The splash helper is torn down on every call, repeated ones included.
        mSplashHelper?.also { it.destroy() }

        // Runs 500 ms later whatever the checks below decide: the shortcut dispatch, then any
        // pending onNewIntent benefits request, which is consumed once.
        HandlerUtil.postDelay(500) {
            ShortCutManager.performDispatch(this@MainActivity)

            onNewIntent?.also {
                // 启动状态, 发起福利页面
                tryGoBenefits(it)
                onNewIntent = null // 消费掉
            }
        }

        val splashView = mSplashView
        // The exit runs only while the splash layer is missing or not GONE. Once finishJump's fade
        // removes it, later calls stop here.
        if (splashView == null || splashView.visibility != View.GONE) {
            // The companion flag makes the exit run once per instance, even when several callers
            // arrive.
            if (jumpToPageFlg){
                return
            }
            jumpToPageFlg = true
            listener?.close()
            val jumpRedEnvelope = SPHelperTemp.getInstance().getString("KEY_OPEN_POSITION", "") == "OPEN_RED"
            // 需要打开福利页时
            if (jumpRedEnvelope || TextUtils.equals(ThirdWebUtil.getBehaviorResult(), "bt1")){
                select(TAB_INDEX_2)
                mViewPager.setCurrentItem(TAB_INDEX_2, false)

            }else{
                ImmersionBar.with(this).fullScreen(false).transparentStatusBar()
                    .navigationBarColorInt(Color.BLACK).navigationBarDarkIcon(false)
                    .statusBarDarkFont(false).hideBar(BarHide.FLAG_SHOW_BAR)
                    .init()
                mViewPager.setCurrentItem(mViewPager.currentItem, false)
            }

            // A built but unseen new-user view is shown now, unless the page is home and the hoist
            // is inserted in recommend. Both branches call finishJump exactly once.
            if (null != mNewUserTaskView && !mNewUserTaskView!!.isShowing()) {
                if (mViewPager.currentItem == TAB_INDEX_0) {
                    IHoistProvider.insOrNull()?.also {
                        if(it.isHoistInsertedInRecommend()){
                            finishJump()
                            return
                        }
                    }
                }
                mNewUserTaskView!!.show()
            }
            finishJump()
        }
    }

    private fun finishJump() {
        Log.e("init-time", " jumpToPage time :" + System.currentTimeMillis())

        // Fades the splash layer from opaque to transparent over 1000 ms. All follow-up work waits
        // for the end of the fade except afterAdIntentAction, which runs right after the start.
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(mSplashView, "alpha", 1f, 0f)
        animator.duration = 1000
        animator.addListener(object: Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                LOG.D("SoftUpdate", "MainActivity onAnimationStart")
            }

            override fun onAnimationEnd(animation: Animator) {
                LOG.D("SoftUpdate", "MainActivity onAnimationEnd")

                removeSplashAdView()
                // Must be set before checkUpdateAndNewUer, which returns at once while it is
                // false.
                PopManager.hasShowMainPage = true
                checkUpdateAndNewUer()
                viewModel.loadTaskDataById()
                TFReporter.report(5)
                val jumpRedEnvelope =
                    SPHelperTemp.getInstance().getString("KEY_OPEN_POSITION", "") == "OPEN_RED"
                // The OPEN_RED flag is cleared after use, so the red packet opens only once. A
                // deep link is followed only when no red packet open is pending.
                if (jumpRedEnvelope) {
                    openRed(TAB_INDEX_2)
                    SPHelperTemp.getInstance().setString("KEY_OPEN_POSITION", "")
                } else {
                    if (linkUri != null) {
                        LOG.e("deeplink: 深链跳转承接页")
                        SchemeUtil.onJumpScheme(linkUri)
                    }
                }
                // Page retention rises in steps after the splash. On first boot it goes straight
                // to 2 after 5 s; otherwise it becomes 1 after 5 s and then 2 after 8 s.
                if (MainProviderObj.isFirstBoot()) {
                    HandlerUtil.postDelay(5000) {  mViewPager.setOffscreenPageLimit(2) }
                } else {
                    HandlerUtil.postDelay(5000) {  mViewPager.setOffscreenPageLimit(1) }
                    HandlerUtil.postDelay(8000) {  mViewPager.setOffscreenPageLimit(2) }
                }
                if (account().name.isNotEmpty() && account().loginBy != IAccount.AccountLoginBy.NONE){
                    IMine.insOrNull()?.getPrivilegeInfo()
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        afterAdIntentAction()
    }

    private fun tryLoadAdStrategy() {
        // Runs on the IO dispatcher, and runCatching drops any failure, so a failed fetch leaves
        // the page unchanged.
        GlobalScope.launch (Dispatchers.IO) {
            runCatching {
                getSimpleUser()
            }
        }
    }

    private suspend fun getSimpleUser() {
        // Needs a logged-in account and a zysid request parameter.
        if (!account().isLogin()) return
        if (TextUtils.isEmpty(http().getUrlParam("zysid"))) return

        val bean = runCatching {
            val hurl = URL.URL_PATH_GET_SIMPLE_USER
            val hres = httpFetcher().fetch(hurl) {  }

            // A status of 400 or above becomes an exception, a null body becomes a parse
            // exception, and GenericResult throws on a failed result. getOrNull turns each of
            // these into null; for example, a 404 leaves bean null and nothing else happens.
            if (hres.code >= 400) {
                throw HttpResponseException(hres.code, "http code == " + hres.code).bindResponse(
                    hres
                )
            }
            val body = hres.body.string
                ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(hres)
            GenericResult(body, UserInfoBean::class.java).getOrThrow()
        }.getOrNull()

        if (bean != null) {
            // The account update and the ad strategy load go back to the UI thread.
            runOnUiThread {
                account().setExtra("create_time", bean.createTime)

                AdInitUtil.loadAdStrategy("getSimpleUser")
            }
        }
    }


    internal fun requestNewUserDialog() {
        // An existing account name turns off the new-user dialog delay; otherwise the delay
        // setting is left as it is.
        if (!TextUtils.isEmpty(account().name)) {
            LOG.D("NewUserTaskManager", "已经有 i 号:" + account().name)
            NewUserTaskManager.setShowDelay(false)
        } else {
            LOG.D("NewUserTaskManager", "还没 i 号")
        }
    }

    fun checkUpdateAndNewUer() {
        LOG.D(
            "SoftUpdate",
            ("MainActivity isSoftUpdatePopDone:" + PopManager.isSoftUpdatePopDone()
                    + ",isResolveTF:" + NewUserTaskManager.getResolveTF()
                    + " hasShowMainPage:" + PopManager.hasShowMainPage)
        )
        // Does nothing until finishJump's fade has ended, so calls from onResume during the splash
        // are ignored.
        if (!PopManager.hasShowMainPage) {
            return
        }
        // Once the soft-update pop is done, the new-user task flow resumes directly. Otherwise,
        // when getResolveTF is true, the launch update check runs first; its callback asks for the
        // new-user dialog after 30000 ms if the delay is on, or at once if it is off.
        if (PopManager.isSoftUpdatePopDone()) {
            NewUserTaskManager.onResume()
        } else if (NewUserTaskManager.getResolveTF()) {
            IMine.insOrNull()?.checkUpdateOnLaunchWithCallback(this@MainActivity.mViewTrack) {
                (if (NewUserTaskManager.isShowDelay) {
                    30000
                } else {
                    0
                }).let {
                    HandlerUtil.postDelay(it.toLong()) { requestNewUserDialog() }
                }
            }
        }
    }

    fun onFragmentResume(fragmentName: Fragment) {
        // Exposure uses the current tab's tracker, not the passed fragment's. Resumes of a
        // PlayCollectTabFragment report nothing.
        if (mFloatFrameLayout != null
            && mFloatFrameLayout!!.visibility == View.VISIBLE
            && (fragmentName !is PlayCollectTabFragment)
        ) {
            mFloatFrameLayout?.findViewWithTag<CashFloatView>("tag_crash_float_view_tag")?.also { crashFloatView ->
                crashFloatView.trackExposure(getCurrentFragmentViewTrack())
            }
            mFloatFrameLayout?.findViewWithTag<CashNumFloatView>("tag_crash_num_float_view_tag")?.also { numCrashFloatView ->
                numCrashFloatView.trackExposure(getCurrentFragmentViewTrack())
            }
        }
    }

    fun onFragmentResume(fragmentName: String) {
        mPrivacyViewHelper?.onFragmentResume(fragmentName)
    }

    override fun onStart() {
        super.onStart()
        // statusStop is set in onStop. Only a start that follows a stop is forwarded to the splash
        // helper, so the first start after creation is not.
        val stopped = statusStop
        if (stopped) {
            statusStop = false
            mSplashHelper?.onStart()
            NotDoElse(stopped)
        } else {
            DoElse(stopped)
        }
    }

    override fun onStop() {
        super.onStop()
        statusStop = true
        mSplashHelper?.apply { onStop() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tear-down mirrors onCreate's registrations: the behaviour listener, the idle handler if
        // preLoadRewardVideo has not removed it, the network receiver, the hot-splash observer and
        // the account listener.
        ThirdWebUtil.setBehaviorResultListener(null)
        Looper.myQueue().removeIdleHandler(mIdleHandler)
        unRegisterNetworkChangeBroadcast()
        SplashAdManager.unRegisterHotSplashObserver(this)
        accountStatusListener?.also {
            account().removeAccountStatusListener(it)
        }
    }

    override fun splashAdRender() {
        Log.e("init-time", " splashAdRender :" + System.currentTimeMillis())
    }

    /**
     * 设置 当前 position
     * @param type  0: 首页 1:剧场 其他: 次页面
     */
    fun setPosition(position: Int, type: Int? = null) {
        LOG.e("xxxxxxx setPosition position:$position", Throwable("tabtrace"))
        // Calls made before initView finishes are dropped.
        if (!mViewCreated) return
        // Type 1 on the home position redirects to tab 1: setPosition(0, 1) behaves as
        // setPosition(1). The type is ignored for every other position.
        if (position == TAB_INDEX_0 && type == 1) return setPosition(TAB_INDEX_1)

        select(position)
        mBottomTabView.setTabIndex(position)
        mBottomTabView.hideWelfareGuideIfSelected()

        mViewPager.setCurrentItem(position, false)

        // On any tab except home, a built new-user view that is not showing is shown now.
        if (position != TAB_INDEX_0 && mNewUserTaskView != null && !mNewUserTaskView!!.isShowing()) {
            mNewUserTaskView!!.show()
        }
        if (position == TAB_INDEX_0) {
            // Selecting home always resets the home top tab to RECOMMENDED.
            ICollectProvider.insOrNull()?.toTabByName("RECOMMENDED")
        }
    }

    fun openRed(position: Int) {
        // 如果页面未进行 UI 初始化, 先记录, 初始化后再打开红包
        if (!mViewCreated) {
            mIsOpenRed = true
            return
        }

        (mViewPagerAdapter.getFragment(position) as? IncentiveCenterFragment)?.openRed()
    }

    override fun onResume() {
        super.onResume()
        mActivityPause = false
        mSplashHelper?.apply { onResume() }
        //权限

        NotifyPermission.tryRequestNotifyPermission(15 * 1000L)

        // Both the exposure report and the update check repeat on every resume;
        // checkUpdateAndNewUer does nothing until the splash has faded.
        exposureTrackEvent()
        checkUpdateAndNewUer()
        // While the float layer is visible, each widget's layout is reapplied with the current
        // requested orientation. The general float view comes from FloatManagerProxy for this
        // activity.
        if (mFloatFrameLayout != null && mFloatFrameLayout!!.visibility == View.VISIBLE) {
            mFloatFrameLayout?.findViewWithTag<CashNumFloatView>("tag_crash_num_float_view_tag")?.also { numCashView ->

                numCashView.loadMoneyInfo()
                numCashView.setOrientation(requestedOrientation)
                numCashView.setLayoutParamsWhenShow()
            }

            mFloatFrameLayout?.findViewWithTag<BaseFloatView>("tag_crash_float_view_tag")?.also { cashView ->
                cashView.setOrientation(requestedOrientation)
                cashView.setLayoutParamsWhenShow()
            }

            FloatManagerProxy.getFloatView(this@MainActivity)?.also { floatView->

                floatView.setOrientation(requestedOrientation)
                floatView.setLayoutParamsWhenShow()
            }

        }

    }

    override fun onPause() {
        super.onPause()
        mActivityPause = true
    }

    override fun onNetworkChange(networkStatus: NetworkChangeReceiver.NetworkStatus?) {
        // Only Wi-Fi and 4G connections trigger the A/B refresh and the bus post; other statuses,
        // null included, are ignored.
        if (networkStatus == NetworkChangeReceiver.NetworkStatus.CONNECTED_WIFI || networkStatus == NetworkChangeReceiver.NetworkStatus.CONNECTED_4G) {
            if (MainProviderObj.isPrivacyAgreed() && TextUtils.isEmpty(account().name)) {
                GlobalScope.launch(Dispatchers.IO) {
                    runCatching {
                    }
                }
            }
            ABConfig.fetchABConfig()

            LiveDataBus.get()
                .with("key_network_change_wifi_4G", NetworkChangeReceiver.NetworkStatus::class.java)
                .postValue(networkStatus)
        }
    }

    private fun registerNetworkChangeBroadcast() {
        // The receiver is created once and reused; onDestroy unregisters it.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = NetworkChangeReceiver(this, this)
        }
        networkChangeReceiver?.registerNetworkChangeBroadcast()
    }

    private fun unRegisterNetworkChangeBroadcast() {
        networkChangeReceiver?.unRegisterNetworkChangeBroadcast()
    }

    private var networkChangeReceiver: NetworkChangeReceiver? = null

    private fun observeLoginState() {
        accountStatusListener = object: IAccountStatusListener {
            override fun onStatusChange(event: IAccountStatusListener.StatusChangeEvent) {
                // On LOGIN with an account name, the A/B data is cleared and fetched again. Every
                // status change is reported, and without a main provider nothing more happens.
                if (event == IAccountStatusListener.StatusChangeEvent.LOGIN
                    && !TextUtils.isEmpty(account().name)
                ) {
                    ABConfig.clearData()
                    ABConfig.fetchABConfig()
                }
                TFReporter.report(2)

                // IMain可能为空
                val mainProvider = IMainProvider.insOrNull()?: return
                if (mainProvider.isPrivacyAgreed()) {
                    // 只有登录才执行
                    if (event == IAccountStatusListener.StatusChangeEvent.LOGIN) {
                        tryLoadAdStrategy()
                        viewModel.loadTaskDataById()
                    }
                } else {if (event == IAccountStatusListener.StatusChangeEvent.LOGIN) {
                    NewUserTaskManager.setShowDelay(false)
                    IHoistProvider.insOrNull()?.getHoistData(this@MainActivity, true)
                    mainProvider.setPrivacyAgreed(true)
                    mainProvider.setNetworkAllowed(true)
                    // 初始化广告sdk
                    AdInitUtil.initAdSdk(EvaApplication.getInstance())
                    tryLoadAdStrategy()
                    AccountObservable.notifyAll("RegisterSuccess")
                }
                }
            }

        }
        accountStatusListener?.also {
            account().addAccountStatusListener(it)
        }

    }

    private fun observeTouFang() {
        try{
        // A posted intent moves the page to the theater tab through setPosition(0, 1) and is
        // forwarded unchanged on the openTouFang channel. Registration errors are swallowed.
        LiveDataBus.get().with("toufangObserve", Intent::class.java).observe(this, Observer {
            setPosition(TAB_INDEX_0, 1)
            LiveDataBus.get().with("openTouFang").postValue(it)
        })}catch (e: Throwable) {}
    }

    private fun observeTouFangStart() {
        try{
        // The start signal ends the splash through jumpToPage and then opens the theater tab;
        // errors from either step are swallowed.
        LiveDataBus.get().with("KEY_TOUFANG_START", String::class.java).observe(this, Observer {
            jumpToPage("observeTouFangStart")
            try {
                setPosition(TAB_INDEX_0, 1)
            }catch (e: Throwable) {}
        })}catch (e: Throwable) {}
    }

    private fun tryShowPrivacyDialog() {
        // Three paths. With both the agreed and disagreed flags set, the disagreement is cleared
        // and the page is entered without a splash. With agreed only, the splash helper starts.
        // With neither, the privacy dialog is shown.
        if(MainProviderObj.isPrivacyAgreed() && MainProviderObj.isPrivacyDisagreed()){
            IPlayerProvider.insOrNull()?.setHasPlayFirstFrame(false)
            MainProviderObj.setPrivacyDisagreed(false)
            agreePrivacy()
            AdInitUtil.loadAdStrategy("tryShowPrivacyDialog-1")
        }else if(MainProviderObj.isPrivacyAgreed()){
            AppInitializer.setAutoSendLaunchEvent(this)
            ThirdWebUtil.getConfig()
            IHoistProvider.insOrNull()?.getHoistData(this, false)
            requestNewUserDialog()
            initSplashHelper()
            setSplashContentView()
        }else{
            showPrivacyDialog(this) {
                // A result of 11 enters the agree path. Any other result initialises tracking and
                // offers the retry dialog, whose agree callback does the same as 11.
                if (it == 11){
                    Log.e("init-time", " 隐私click time :" + System.currentTimeMillis())
                    LOG.D(TAG, "用户点击隐私弹窗，设定本次为首次标识位 true！1")
                    MainProviderObj.setFirstBoot(true)
                    agreePrivacy()
                } else{
                    //首次启动，用户不同意，初始化友盟
                    AppInitializer.initTrack(EvaApplication.getInstance())
                    showRetryPrivacyDialog(this) {
                        //点击同意
                        MainProviderObj.setFirstBoot(true)
                        agreePrivacy()
                    }
                }
                // The showing flag is cleared after either result, which lets tryToRequestPhone
                // offer its prompt.
                isPrivacyDialogShowing = false
            }
        }
    }

    private fun agreePrivacy() {
        activityNew = this
        // The user is registered only when network use is allowed.
        if(IMainProvider.insOrNull()?.isNetworkAllowed() == true){
            AppInitializer.registerUser()
        }
        AppInitializer.setAutoSendLaunchEvent(activityNew)
        ThirdWebUtil.getConfig()
        AppInitializer.initAfterPrivacyAgreed(EvaApplication.getInstance())
        // Hoist data is fetched here unless a red packet open is pending.
        if(SPHelperTemp.getInstance().getString("KEY_OPEN_POSITION", "") != "OPEN_RED"){
            IHoistProvider.insOrNull()?.getHoistData(activityNew!!.baseContext, true)
        }
        requestNewUserDialog()
        // Enters the main page directly, because these privacy paths create no splash helper and
        // jumpToMain would return without one.
        enterMain("tryShowPrivacyDialog-agree")
        LibBusinessPush.init()
    }

    /** 点击同意按钮  */
    fun agreeFromPrivacyView() {
        LOG.I("privacy_view", "点击隐私弹窗同意")
        // Same steps as the retry dialog's agree callback: mark first boot, then run agreePrivacy.
        MainProviderObj.setFirstBoot(true)
        agreePrivacy()
    }

    /** A bundle goes into the tab page's arguments, which the page then reads again (as goTheater's). */
    fun changeTab(tabIndex: Int, bundle: Bundle?) {
        // Uses select and the pager directly. Unlike setPosition, it does not check mViewCreated
        // or update the bar's tab index or welfare guide. putAll merges the bundle into the
        // existing arguments and overwrites equal keys.
        select(tabIndex)
        mViewPager.setCurrentItem(tabIndex, false)
        if (bundle == null) return
        val fragment = mViewPagerAdapter.getFragment(tabIndex) as? FragmentBase ?: return
        fragment.arguments = (fragment.arguments ?: Bundle()).apply { putAll(bundle) }
        fragment.argumentsCheck()
    }

    override fun onBackPressed() {
        // Back is ignored while the splash layer shows.
        if (mSplashView?.visibility == View.VISIBLE){
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        // Consumers are asked in order: the collect provider, the mine fragment on the current
        // tab, then the mine service. The first that handles the press ends processing.
        if (ICollectProvider.insOrNull()?.onBackPressed() == true) {
            return
        }
        val fragment = mViewPagerAdapter.getFragment(currentTab)
        if (fragment is MineFrag && fragment.onBackPressed()) {
            return
        }
        if (IMine.insOrNull()?.onBackPressed() == true) {
            return
        }

        if (!this::mViewPager.isInitialized){
            return
        }
        // In teenager or visitor mode, back never leaves the page.
        if (TeenagerManager.isInTeenagerMode()){
            return
        }
        val mainProvider = Router.getInstance().getProvider("/main/main/main/") as? IMainProvider
        if (mainProvider?.isVisitorMode() == true){
            return
        }

        // On another tab, back returns to home first. On home with a non-recommended top tab, it
        // returns to recommended through setPosition's reset.
        if (mViewPager.currentItem != TAB_INDEX_0) {
            setPosition(TAB_INDEX_0, 0)
            return
        }
        if (mViewPager.currentItem == TAB_INDEX_0 && ICollectProvider.insOrNull()?.getCurrentTabName() != "RECOMMENDED") {
            if (mViewPagerAdapter.getFragment(TAB_INDEX_0) != null) {
                setPosition(TAB_INDEX_0, 0)
                return
            }
        }
        // Exit needs two presses within 800 shl 1 = 1600 ms. A press at 10000 shows the toast; a
        // press at 11000 (1000 ms later) exits; a press at 12000 instead (2000 ms later) only
        // shows the toast again.
        if (currentTimeMillis - timeFirstPressBack > (800 shl 1)) {
            ToastUtil.centerShow("再按一次退出应用")
            timeFirstPressBack = currentTimeMillis
        } else {
            super.onBackPressed()
            // After the exit, the hoist provider is sent the exit event.
            IHoistProvider.insOrNull()?.also{ provider ->
                provider.sendEvent("task_toufang_exit", "", "")
            }
        }
    }


    fun preLoadRewardVideo() {
        // Runs once. Removing the idle handler stops it from polling again.
        if (mHasPreLoad) {
            return
        }
        LOG.I("预加载与缓存", "冷启动检查发起预加载")
        mHasPreLoad = true
        Looper.myQueue().removeIdleHandler(mIdleHandler)
        // 这里 预拉取视频
        val data = Bundle()
        data.putString("transact_command", "COMMAND_PRE_LOAD_REWARD_VIDEO")
        // The command goes through AdProxy with a callback that ignores the reply.
        AdProxy.transact(data,object: ITransactCallback{
            override fun callback(bundle: Bundle?) {
            }
        })
        PluginCheckUpdate.checkUpdate(host().getDG() != 3)
    }
}
