package com.torbedor.app.shortvideo.init

import android.app.Activity
import android.app.Application
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.torbedor.app.account.api.account
import com.torbedor.app.analytics.SensorEventTracker
import com.torbedor.app.shortvideo.EvaApplication
import com.torbedor.app.shortvideo.event.sendActiveEvent
import com.torbedor.app.shortvideo.event.sendLaunchEvent
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.eva.main.impl.config.UserConfig
import com.torbedor.utils.AppLifecycleManager
import com.torbedor.utils.LOG
import com.torbedor.utils.livedatabus.LiveDataBus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * What the app starts around the privacy agreement: before it only the tracking, after it the
 * SDKs that wait for consent and the visitor's registration, whose end the feed waits for (the
 * sticky "key_get_first_visitor_info" = "1").
 */
object AppInitializer {
    private const val TAG = "AppInitializer"
    const val KEY_FIRST_VISITOR_INFO = "key_get_first_visitor_info"

    private val registering = AtomicBoolean(false)
    private val autoLaunchEvents = AtomicBoolean(false)

    /** The delivery (attribution) data went out once. */
    @Volatile
    var getDeliveryDataFLg = false
        private set

    /** The tracking without consent: the tracker here writes to the log and needs no start. */
    fun initTrack(app: Application) {
        LOG.I(TAG, "tracking without consent in ${app.packageName}")
    }

    /**
     * From now on each return to the foreground is tracked as a hot launch ([activity] is the
     * page the app was started on). Once per process.
     */
    fun setAutoSendLaunchEvent(activity: Activity?) {
        if (!autoLaunchEvents.compareAndSet(false, true)) return
        LOG.I(TAG, "hot launches tracked from ${activity?.javaClass?.simpleName}")
        AppLifecycleManager.register(object : AppLifecycleManager.Callback {
            override fun onForeground() {
                sendLaunchEvent("hot", "icon")
                sendActiveEvent("hot", "icon")
            }

            override fun onBackground() {}
        })
    }

    /** The SDKs that wait for consent, and the visitor when this install has none yet. */
    fun initAfterPrivacyAgreed(app: Application) {
        AdInitUtil.initAdSdk(app)
        VodSdk.init()
        DJXSdk.init(app, "sdk_setting_file.json", DJXSdkConfig.Builder().disableTTPlayer(true).build())
        DJXSdk.start { isSuccess, _, _ -> EvaApplication.douyinInitFail = !isSuccess }
        if (UserConfig.isNetworkAllowed) registerUser()
    }

    /**
     * Registers this install as a visitor off the main thread (once at a time; nothing when it has
     * an account), then posts the sticky "key_get_first_visitor_info" = "1".
     */
    fun registerUser() {
        if (!registering.compareAndSet(false, true)) return
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (account().name.isEmpty()) account().register()
            } catch (e: Exception) {
                LOG.E(TAG, "visitor registration failed: $e")
            } finally {
                registering.set(false)
            }
            if (account().name.isNotEmpty()) {
                LiveDataBus.get().withSticky(KEY_FIRST_VISITOR_INFO, String::class.java).postValue("1")
            }
        }
    }

    /** Sends the install's attribution ids (push, analytics and drama SDK ids) with the visitor. */
    fun getDeliveryData(gtcId: String?, umengZid: String?, csjDid: String?, userMeta: String?) {
        getDeliveryDataFLg = true
        val props = JSONObject().put("gtc_id", gtcId.orEmpty()).put("umeng_zid", umengZid.orEmpty())
            .put("csj_did", csjDid.orEmpty()).put("user_meta", userMeta.orEmpty()).put("user", account().name)
        SensorEventTracker.trackEvent("delivery_data", props)
    }
}
