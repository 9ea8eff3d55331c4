package com.torbedor.shortplay.player.ui.fragment

import android.view.View
import android.widget.TextView
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.utils.FeatureLog
import com.torbedor.base.utils.UiUtil
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.data.RequestEvent
import com.torbedor.shortplay.player.ui.activity.ShortPlayDetailActivity
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.extension.gone
import com.torbedor.utils.extension.isVisible

@Route(path = "/main/feed/player/videoDetailsSetFeed")
@Module("feed")
class EpisodesDetailsFeedFragment : BaseRedPackAndAdFragment<EpisodesDetailsFeedViewModel>() {
    companion object

    private lateinit var svSelectDialogShow: UiUtil.SingleClick

    private var videoCount = 0

    private var currentVideoModel: ExternalVideoModel? = null

    // 是否是投放进来的
    private var isTF: Boolean = false
    private var exitRecommendList: List<PlayEndRecommendBean.RecommendBean>? = null
    private var playErrorRetrySet = mutableSetOf<String>()

    private var currentPosition = 0
    private var currentPlayId = 0
    private var currentVideoSort = 1

    private var forceOrder = false

    private var isManualStart = false

    private var isDialogShowing = false

    private fun onRequestEvent(requestEvent: RequestEvent) {
        when (requestEvent) {
            is RequestEvent.Success -> {
                // On refresh, clear the retry set so episodes that failed before get retried
                // against the new list.
                if (requestEvent.isRefresh) {
                    playErrorRetrySet.clear()
                    val viewModel = mViewModel
                    // firstLoad is cleared here, so this branch runs only once per view model.
                    if (viewModel != null && viewModel.firstLoad) {
                        viewModel.firstLoad = false
                        // currentVideoSort is 1-based, and this maps it to an index within one
                        // page. With sort 25 and a page size of 20, the index is (25 - 1) % 20 =
                        // 4.
                        videoSceneview?.pageView()
                            ?.swipeToSpecifiedVideo(
                                (currentVideoSort - 1) % getPageSize(),
                                false
                            )
                    } else {
                        // If the order is not found, this falls back to position 0.
                        val position = mViewModel?.getPositionByOrder(
                            currentPlayId.toString(),
                            currentVideoSort
                        ) ?: 0
                        // Posted, so the swipe runs after the current message, once the refreshed
                        // data is handled.
                        HandlerUtil.getCurrHandler().post {
                            videoSceneview?.pageView()?.swipeToSpecifiedVideo(position, false)
                            // isManualStart is consumed once. The delayed check only starts
                            // playback if the player is not already playing.
                            if (isManualStart) {
                                isManualStart = false
                                HandlerUtil.getCurrHandler().postDelayed({
                                    videoSceneview?.pageView()?.let {
                                        val player = it.player
                                        if (player?.isPlaying() != true) {
                                            it.startPlayback()
                                        }
                                    }
                                }, 100L)
                            }
                        }
                        // Exit recommendations are requested only on refreshes after the first
                        // load.
                        mViewModel?.triggerExitRecommend(currentPlayId)
                    }
                    if (!requestEvent.hasNext) {
                        videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
                    }
                    if (isTF) {
                        autoCollect()
                    }
                } else {
                    // For load-more, no more data is left when videoCount equals the last item's
                    // collection order. If the last item is not a VideoModel, the order is null
                    // and never matches.
                    val currentCount = videoCount
                    val collectionInfoTotalCount =
                        (mViewModel?.dataSource?.value?.last() as? VideoModel)?.collectionInfo?.order
                    if (currentCount == collectionInfoTotalCount) {
                        videoSceneview?.smartRefreshLayout?.setNoMoreData(true)
                    }
                }
            }

            is RequestEvent.Error -> {
                LOG.E("dialog", "load error ")
                toufangStartErr("load error code:" + requestEvent.code)
                // The error view text is only rewritten while that view is visible.
                if (requestEvent.code == 10001) {
                    val view = mRootView?.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.errorView)
                    val errorText =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_desc)
                    val errorIcon =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_icon)
                    if (view != null && view.isVisible) {
                        errorIcon?.gone()
                        errorText?.text = "视频不存在了"
                    }
                } else if (requestEvent.isRefresh && requestEvent.code == 1001005) {
                    mRootView?.let {
                        val layoutOffline =
                            it.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.layout_offline)
                        if (layoutOffline != null) {
                            layoutOffline.visibility = View.VISIBLE
                            layoutOffline.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.tv_find_short_play)
                                ?.setOnClickListener { v: View? ->
                                    val provider = IMainProvider.insOrNull()
                                    // Opens the feature page, then ends playback here.
                                    provider?.goFeature(requireActivity())
                                    finishPlay()
                                }
                        }
                    }
                } else if (requestEvent.code == 1001006) {
                    // The toast shows every time, while the error view text changes only when that
                    // view is visible.
                    ToastUtil.centerShow("该资源不存在，看看别的吧")
                    val view = mRootView?.findViewById<View?>(com.torbedor.shortplay.feed.impl.R.id.errorView)
                    val errorText =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_desc)
                    val errorIcon =
                        mRootView?.findViewById<TextView?>(com.torbedor.shortplay.feed.impl.R.id.network_failed_icon)
                    if (view != null && view.isVisible) {
                        errorIcon?.gone()
                        errorText?.text = "该资源不存在，看看别的吧"
                    }
                }
            }

            else -> {}
        }
    }

    private fun onDialogShowingChanged(b: Boolean) {
        isDialogShowing = b
    }

    private fun onSortRequested(sort: Int) {
        // With forceOrder set, currentVideoSort is left as is and only the request runs.
        if (!forceOrder) {
            if (currentVideoSort != sort) {
                // The sort only moves forward. From 3, a request for 5 gives 5, but a request for
                // 2 keeps 3. Both reset progress to 0.
                currentVideoSort = Math.max(currentVideoSort, sort)
                setVideoProgress(0)
            }
        }
        startRequest()
    }

    private fun onCurrentSortSelected(sort: Int) {
        if (sort != currentVideoSort) {
            gotoOrder(sort)
        }
    }

    private fun onSelectDialogToggled(show: Boolean) {
        if (show) {
            svSelectDialogShow(view)
        } else {
            if (isPlaying()) {
                clearScreenCount()
            }
        }
    }

    private fun getSdkSeriesData() {
        // forceOrder skips the play record and requests the set sort directly.
        if (forceOrder) {
            startRequest()
        } else {
            requestRecord()
        }
    }

    private fun gotoOrder(order: Int) {
        // -1 means the order is not in the loaded list.
        val position =
            mViewModel?.getPositionByOrder(currentPlayId.toString(), order) ?: -1
        // A loaded order that is already current causes no swipe.
        if (position >= 0 && position != currentPosition) {
            mViewModel?.updateCurrentOrder(order)
            // 网络缓存有，直接通过场景播放那个集
            videoSceneview?.pageView()
                ?.swipeToSpecifiedVideo(position, false)
        } else if (position < 0) {
            // 如果剧集显示到不存在的地方，请求这个剧
            currentVideoModel?.let {
                val collectionInfo = it.collectionInfo
                // An order past collectionInfo.currentCount is ignored and not requested.
                if (collectionInfo != null && order <= collectionInfo.currentCount) {
                    setCurrentVideoSort(order)
                    startRequest()
                }
            }
        }
    }

    private fun onCurrentRecommendChanged(data: PlayEndRecommendBean) {
        mViewModel?.currentRecommendDataObserve?.onChanged(data)
    }

    private fun onExitRecommendLoaded(data: PlayEndRecommendBean) {
        exitRecommendList = data.list
        this.preloadCover()
    }

    private fun onRecommendClicked(data: PlayEndRecommendBean.RecommendBean) {
        val playId = data.id?.toInt()
        if (playId != null) {
            getCurrentVideoSort()
            data.name?.let {
                clickRecommend(
                    playId,
                    it
                )
            }
            this.switchPlay(playId)
            // Cleared after switching so the same recommendation is not acted on again.
            mViewModel?.currentRecommendData?.value = null
        }
    }

    private fun onNextVideoRequested(request: Boolean) {
        videoSceneview?.pageView()?.swipeToNextVideo()
    }

    private fun onChargeModelReady(model: ExternalVideoModel) {
        // The recharge flow starts only when no charge mask is shown.
        if (!showChargeMask(model)) {
            doRecharge(model)
        }
    }

    private fun onUnlockPageData(bean: VirtualAccountBean?) {
        videoSceneview?.pageView()?.currentChildManager?.putData(
            "event_show_unlock_page",
            bean
        )
    }

    private fun onRechargeRequested(recharge: Boolean) {
        // Does nothing until a current video model is set.
        this.currentVideoModel?.let {
           this.doRecharge(it)
        }
    }


    /**
     * 选集页面 点击标题跳转到短剧正常详情页
     */
    private fun onChooseEpisodesTitleClick(shouldOpen: Boolean?) {
        FeatureLog.Optimization306.logD("注册监听完成 mViewModel?.chooseEpisodesTitleClick?.observe(this) , it值${shouldOpen}")
        var videoModel: VideoModel? = currentVideoModel

        if (videoModel == null) {
            FeatureLog.Optimization306.logD("currentVideoModel 为空")
            // Before any model is set, this falls back to the first inflated one.
            videoModel = firstInflateVideoModel()
            if (videoModel == null) {
                FeatureLog.Optimization306.logD("firstInflateVideoModel() 为空")
                return
            }
        }

        if (videoModel !is ExternalVideoModel) {
            FeatureLog.Optimization306.logD("it !is ExternalVideoModel")
            return
        }
        // Missing fields are sent as empty strings, order 1 and count 0.
        ShortPlayDetailActivity.gotoShortPlayDetailPage(
            videoModel.collectionInfo?.playId ?: "",
            videoModel.collectionInfo?.playName ?: "",
            videoModel.juJiId ?: "",
            videoModel.juJiName ?: "",
            videoModel.collectionInfo?.order ?: 1,
            videoModel.collectionInfo?.currentCount ?: 0,
            videoModel.desc ?: "",
            videoModel.collectionInfo?.cover ?: ""
        )
    }

}
