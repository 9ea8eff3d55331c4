package com.torbedor.shortplay.player.ui.fragment

import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.torbedor.app.host.api.isDebug
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.view.block.Block
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.sync.PlayProgressSync
import com.torbedor.shortplay.player.ui.dialog.CollectGuideDialog
import com.torbedor.shortplay.player.ui.dialog.ExitRecommendDialog
import com.torbedor.shortplay.player.ui.dialog.TfGuideDialog
import com.torbedor.shortplay.player.utils.DialogFrequencyController
import com.torbedor.shortplay.sls.PlayRechargeErrorTech
import com.torbedor.tripartite.base.bean.ZYPlatformMedia
import com.torbedor.tripartite.pay.listener.ZYPayListener
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.pay.ZYPayUtil
import org.json.JSONObject

@Module("feed")
@Route(path = "/main/feed/player/videoDetailsSetFeed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {

    companion object {
        private const val TAG = "EpisodesDetailsFeedFragment"

        private const val SP_KEY_EXIT_RECOMMEND_DIALOG_SHOW_TIME = "sp_key_exit_recommend_dialog_show_time"
    }


    private var isDialogShowing = false
    private var isDialogTFShowing = false
    private var exitRecommendShow = false

    private var currentVideoModel: ExternalVideoModel? = null
    private var currentPlayId = 0
    private var originalVideoId = 0

    private var isGotoPay = false

    private var exitRecommendList: List<PlayEndRecommendBean.RecommendBean>? = null

    private var enterTime: Long = 0

    private var isTF = false
    private lateinit var toufangCurrent: String    // 投放当前任务
    private lateinit var toufangStatus: String     // 投放状态


    private var autoShowChargePageSet = mutableSetOf<String>()

    private fun exitCollectGuide(): Boolean {
        val videoModel = currentVideoModel ?: return false
        if (videoModel.collect?.status == true) {
            return false
        }
        // Needs at least 30 s (30 * 1000 ms) since enterTime; earlier exits skip this dialog.
        if (System.currentTimeMillis() - enterTime < 30 * 1000) {
            return false
        }
        //关闭弹窗优化   每天只能有一次 追剧弹窗
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true && DialogFrequencyController.canShowCollectGuideDialog().not()) {
            LOG.D("弹窗优化", "当天显示过追剧弹窗")
            return false
        }
        val popup = CollectGuideDialog(requireActivity())
        popup.setCancelable(false)
        popup.setListener(object : CollectGuideDialog.CollectGuideListener {
            override fun onCancelClick() {
                finishPlay()
                isDialogShowing = false
            }

            override fun onSureClick() {
                var block: Block? = videoSceneview?.pageView()?.currentChildManager

                // When curSourceType is 2 the collect block comes from curLightManager instead of
                // currentChildManager.
                if (videoSceneview?.pageView()?.curSourceType == 2) {
                    block = videoSceneview?.pageView()?.curLightManager
                }
                block?.getData(PlayCollectBlock::class.java)?.onClick()
                // The collect click runs first; finishing is deferred 50 ms so it is not torn down
                // with the activity.
                HandlerUtil.getCurrHandler().postDelayed({
                    finishPlay()
                }, 50)
                isDialogShowing = false

            }
        })
        popup.show()
        isDialogShowing = true
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true) {
            //标记本日当前
            DialogFrequencyController.markCollectGuideDialogShown()
        }
        return true
    }


    private fun exitRecommendDialog(): Boolean {
        // exitRecommendShow is never reset here, so this dialog appears at most once per fragment
        // instance.
        if (exitRecommendShow) {
            return false
        }
        val list = exitRecommendList
        if (list.isNullOrEmpty()) {
            return false
        }
        val popup = ExitRecommendDialog(requireActivity(), list)
        popup.setCancelable(false)
        popup.setOnButtonClickListener(object : ExitRecommendDialog.OnButtonClickListener {
            override fun onRecommendClick(bean: PlayEndRecommendBean.RecommendBean) {
                isDialogShowing = false
                // A null id still clears isDialogShowing but neither switches play nor reports the
                // click.
                val id = bean.id?.toInt() ?: return
                enterTime = System.currentTimeMillis()
                isTF = false
                fromSceneMap["$id"] = "挽留弹窗推荐"
                switchPlay(id)
                onWindowClick("退出挽留弹窗", null, bean)
            }

            override fun onWatchKeepClick() {
                isDialogShowing = false
                onWindowClick("退出挽留弹窗", content = "继续观看")
            }

            override fun onCloseClick() {
                isDialogShowing = false
                onWindowClick("退出挽留弹窗", content = "关闭")
            }

            override fun onWatchMoreClick() {
                isDialogShowing = false
                //关闭当前内容播放
                videoSceneview?.pageView()?.controller()?.stopPlayback()
                // finishPlay already changes to tab 1 when isTF, so only the non-TF path switches
                // here.
                if (!isTF) {
                    IMainProvider.insOrNull()?.changeTab(1, null)
                }
                // Posted so the dialog callback returns before the activity is finished.
                HandlerUtil.getCurrHandler().post {
                    finishPlay()
                }
                onWindowClick("退出挽留弹窗", content = "看更多剧")
            }
        })
        // Set before show so a repeated exit cannot stack a second dialog.
        exitRecommendShow = true
        popup.show()
        isDialogShowing = true
        onWindowShow("退出挽留弹窗")
        //优化弹窗 记录展示时间
        val currentTime = System.currentTimeMillis()
        // The show time is stored on every display; the daily mark below applies only when the
        // feed dialog optimisation is on.
        SPHelperTemp.getInstance().setLong(SP_KEY_EXIT_RECOMMEND_DIALOG_SHOW_TIME, currentTime)
        if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true) {
            //标记本日当前
            DialogFrequencyController.markExitRecommendDialogShown()
        }
        if (isDebug()) {
            LOG.I(TAG, "退出推荐弹窗 保存显示时间 $currentTime")
        }

        // After 300 ms, reports only the first three entries (index 0 to 2), read from the field
        // rather than the local list.
        HandlerUtil.getCurrHandler().postDelayed({
            exitRecommendList?.forEachIndexed { index, recommendBean ->
                if (index <= 2) {
                    onRecommendWindowContentEvent("get_window_content", recommendBean)
                }
            }
        }, 300)

        return true
    }

    private fun exposeRecommend() {
        mViewTrack.run {
            val json = JSONObject()
            json.putIfAbsent("page_type", "wanbo")
            json.putIfAbsent("page", "完播页")
            json.putIfAbsent("from_page_type", "duanju")
            json.putIfAbsent("from_page", "短剧页")
            TrackUtils.track(this, "enter_wanbo_page", json)
        }
    }


    private fun exitTFGuide(): Boolean {
        // isDialogTFShowing is never cleared here, so this guide shows at most once per fragment
        // instance.
        if (!isTF || isDialogTFShowing) {
            return false
        }
        // Both lateinit fields must be assigned whenever isTF is true, or reading them throws. No
        // guide once the first-frame-play task has succeeded.
        if (TextUtils.equals(toufangCurrent, "task_toufang_fistframeplay") && TextUtils.equals(toufangStatus, "success")) {
            return false
        }
        val popup = TfGuideDialog(requireActivity())
        popup.setCancelable(false)
        popup.setListener(object : TfGuideDialog.TfGuideListener {
            override fun onCancelClick() {
                isDialogShowing = false
            }

            override fun onSureClick() {
                isDialogShowing = false
            }
        })
        popup.show()
        isDialogTFShowing = true
        isDialogShowing = true
        return true
    }


    private fun finishPlay() {
        // 获取当前播放的视频item
        var currentVideoItem = videoSceneview?.pageView()?.let { shortVideoView ->
            try {
                // An out-of-range position or a non-ExternalVideoModel item yields null instead of
                // crashing.
                val currentPosition = shortVideoView.mViewPager.currentItem
                val currentItem = shortVideoView.mAdapter.items[currentPosition]
                currentItem as? ExternalVideoModel
            } catch (e: Exception) {
                null
            }
        }

        // Progress sync and unbinding apply only to a playable item (canPlay == 1) opened from the
        // feed.
        if (currentVideoItem != null && (currentVideoItem.canPlay != 1 || mViewModel?.isFromFeed() != true)) {
            currentVideoItem = null
        }

        if (currentVideoItem != null) {
            PlayProgressSync.setCurrentVideoItem(currentVideoItem)

            // Playback keeps running only when the episode is still the original one and the page
            // came from the recommend page; in every case the player is unbound below.
            if (currentPlayId != originalVideoId || !isJumpFromRecommendPage()) {
                videoSceneview?.pageView()?.controller()?.stopPlayback()
                LOG.E(TAG, "当前剧 已经 被切换了，需要 暂停当前视频，再返回信息流")
            }
            pauseTask()

            //解绑播放器
            videoSceneview?.pageView()?.controller()?.unbindPlayer()
        }

        if (isTF) {
            NewUserTaskManager.setHasResolveTF(true)
            IMainProvider.insOrNull()?.changeTab(1, null)
        }
        PlayImmerseLBlock.setImmerseState(false)
        requireActivity().finish()
    }


    private fun doRecharge(videoModel: ExternalVideoModel) {
        //充值弹窗 标记 当前剧集已显示
        autoShowChargePageSet.add("${videoModel.collectionInfo?.playId}_${videoModel.collectionInfo?.order}")

        val param = JSONObject()
        param.put("duanju_id", videoModel.collectionInfo?.playId ?: "")
        param.put("duanju_name", videoModel.collectionInfo?.playName ?: "")
        param.put("juji_id", videoModel.juJiId?.toString() ?: "")
        param.put("juji_name", videoModel.collectionInfo?.order?.toString() ?: "")
        param.put("price", videoModel.price.toString())
        // black_vip_type falls back to 2 when no page data is loaded.
        param.put("black_vip_type", mViewModel?.currentPageData?.black_vip_type ?: 2)
        // The episode data is stored before pay opens the H5 recharge page.
        MMKV.mmkvWithID("bridgeStorage").encode("episode_data", param.toString())
        val url = http().getHostPath(IHttp.Host.H5) + "/yimi-playlet/yimi/recharge-pop.html"

        val params = LinkedHashMap<String, String>()
        params["backgroundTransparent"] = "1"
        ZYPayUtil.pay(requireActivity(), url, params, object : ZYPayListener {
            override fun onSucceed(platformMedia: ZYPlatformMedia?, chargeType: String?) {
                LOG.E(TAG, "ZYPayListener#onSucceed chargeType =$chargeType")
                mViewModel?.justPaid = true
            }

            override fun onError(platformMedia: ZYPlatformMedia?, code: String?, msg: String?) {
                LOG.E(TAG, "ZYPayListener#onError code =$code msg =$msg")
                // A missing error code is reported as "9999".
                PlayRechargeErrorTech(code ?: "9999", msg ?: "").report()
            }

            override fun onAutoBuyClick(isAutoBuy: Boolean) {

            }

            override fun onBuyBookSucceed(bookId: String?) {
            }

        })
        // Set once the pay page is launched, whether or not payment later succeeds.
        isGotoPay = true
    }

}
