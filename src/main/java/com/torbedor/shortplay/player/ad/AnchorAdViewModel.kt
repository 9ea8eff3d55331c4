/*
 * Connects an anchor ad position to an IAdPosManager from AdProxy. init stores the activity, page
 * view and PlayTimeManager, then creates the manager. When the manager reports its init config,
 * the callback preloads an ad and passes the wait time to the PlayTimeManager on the main thread.
 * canShowAnchorAd and getWaitSeconds are synchronous transact queries keyed by "transact_command".
 * requestAd sets extras, tags the container with the playId and asks the manager to fill it. Every
 * call falls back to false, 0 or no action while the manager is null.
 */
package com.torbedor.shortplay.player.ad

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import com.torbedor.ad.api.AdProxy
import com.torbedor.ad.api.Callback
import com.torbedor.ad.api.IAdPosManager
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoPageView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.shortplay.player.PlayTimeManager
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.utils.LOG

@SuppressLint("StaticFieldLeak")
class AnchorAdViewModel : ViewModel() {

    private val TAG = "锚点广告"

    /**
     * 获取锚点广告时长
     */
    fun getAnchorWaitSec(): Int {
        // Makes two transact calls: the first checks permission, and the second, made only when
        // allowed, fetches the wait seconds.
        if (canShowAnchorAd()) {
            return getWaitSeconds()
        } else {
            log("[主工程][获取配置] 该场景" + sceneType + "  不支持锚点广告 ！获取时长为0 ")
            return 0
        }
    }

    /**
     * 初始化
     */
    fun init(
        activity: Activity,
        videoSceneview: ShortVideoSceneView,
        playTimeManager: PlayTimeManager,
        sceneType: Int
    ) {
        this.activity = activity
        this.sceneType = sceneType
        this.pageView = videoSceneview.pageView()
        this.playTimeManager = playTimeManager
        initAnchorAdManager()
    }

    /****** 以下是 锚点广告私有属性 ******/
    private lateinit var activity: Activity
    private var sceneType: Int = 0
    private lateinit var pageView: ShortVideoPageView
    private var playTimeManager: PlayTimeManager? = null
    /**
     * Bound to the main looper, so work from the manager callback runs on the main thread whatever
     * thread replies.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private val COMMAND_SHOW_AD: String = "IS_SHOW_ANCHOR_AD"
    /**
     * Used both as the request command and as the key the result is read from.
     */
    private val COMMAND_GET_WAIT_SECONDS: String = "GET_WAIT_SECONDS"
    private val COMMAND_CAN_SHOW_ANCHOR_AD: String = "CAN_SHOW_ANCHOR_AD"
    private val COMMAND_INIT_CONFIG: String = "COMMAND_INIT_CONFIG"
    private var manager: IAdPosManager? = null

    /**
     * 销毁
     */
    fun onDestroy() {
        manager?.onDestroy()
    }

    /**
     * 是否可以展示锚点广告
     */
    fun canShowAnchorAd(): Boolean {
        // Returns false when there is no manager, when the reply is null, or when the reply lacks
        // the key, since getBoolean then defaults to false.
        val bundle = Bundle()
        bundle.putString("transact_command", COMMAND_SHOW_AD)
        log("[主工程][校验配置] 是否可以展示锚点广告？")
        var canShow = false
        val resultBundle = manager?.transact(bundle, null)
        if (resultBundle != null) {
            // 获取结果了
            canShow = resultBundle.getBoolean(COMMAND_CAN_SHOW_ANCHOR_AD)
            log(
                "[主工程][校验配置] 收到结果 是否展示广告 ？ " + canShow
            )

        }
        return canShow
    }

    /**
     * 获取广告时长
     */
    private fun getWaitSeconds(): Int {

        // Returns 0 when there is no manager or no reply, the same value getAnchorWaitSec returns
        // for an unsupported scene.
        val bundle = Bundle()
        bundle.putString("transact_command", COMMAND_GET_WAIT_SECONDS)

        var seconds = 0
        val resultBundle = manager?.transact(bundle, null)
        if (resultBundle != null) {
            // 读取视频最小播放时长
            seconds = resultBundle.getInt(COMMAND_GET_WAIT_SECONDS)
            log(
                "[主工程][获取配置] 收到 视频最小播放时长 ？ " + seconds
            )
        }
        return seconds

    }


    /**
     * 初始化广告控制类
     */
    private fun initAnchorAdManager() {
        val extras = Bundle().apply {
            putString("adPos", Const.POS_CSJ_MDAD_MIX)
            putInt("scene_type", sceneType)
        }
        manager = AdProxy.getAdPosManager(activity, null, extras, object : Callback {
            override fun onReply(result: Bundle?, vararg msgs: Any?) {

                val command = result?.getString(Const.COMMAND)

                // A null result yields a null command, so the !! below is reached only when result
                // is non-null.
                if (command == COMMAND_INIT_CONFIG) {
                    // 返回初始化配置
                    val waitSeconds = result!!.getInt(COMMAND_GET_WAIT_SECONDS)
                    log("[主工程][初始化]收到初始化配置 ，等待时间 $waitSeconds" + ",并且开始预先缓存广告")
                    // The preload and the wait-time update are posted to the main looper rather
                    // than run on the callback's thread.
                    mHandler.post {
                        // 开始预先加载广告
                        preLoadAd()

                        // 设置等待播放时长
                        playTimeManager?.setWaitSec(waitSeconds)
                    }


                }
            }
        })
    }

    /**
     * 预先加载广告
     */
    fun preLoadAd() {
        log("[主工程][缓存广告] 开始预缓存广告 " + manager)
        // 预先加载
        manager?.transactObject(1, null, null)
    }

    /**
     * 请求广告
     */
    fun requestAd(adContainer: FrameLayout?, playId: String, playType: Int) {

        log("[主工程][请求广告] 准备请求广告 ！,当前playType " + playType)
        val extras = Bundle().apply {
            putInt("PLAY_TYPE", playType)
            putString("playId", playId)
        }
        // Extras are set before the request, so the fetch uses the current playId and PLAY_TYPE.
        manager?.setExtras(extras)

        // Tags the container with the playId; with a null container, the tag step is skipped and
        // null is passed on.
        adContainer?.setTag(playId)

        // 拉取广告
        manager?.transactObject(
            0,
            adContainer,
            object : Callback {
                override fun onReply(result: Bundle?, vararg msgs: Any?) {

                }
            })
    }

    private fun log(message: String) {
        LOG.D(TAG, message)
    }

}
