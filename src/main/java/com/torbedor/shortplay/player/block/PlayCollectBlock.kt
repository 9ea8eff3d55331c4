/*
 * A collect button for the short-play feed: a Lottie icon above a count label, kept in step with
 * the collect flag on the bound VideoModel. onCreateView must run before onViewCreated, because it
 * creates the icon and label views that every later call only touches through nullable fields. A
 * tap goes through interceptor into onClick, which may first ask for confirmation;
 * actionCollectClick then flips the model's flag at once and redraws or animates. Results
 * published on collect_add and collect_remove either show a toast or roll the flag back. Attach
 * events, view-holder binds, update_video_data and the global LikeOrCollectObserver subject all
 * converge on refreshCollectStatus or updateCollectStatus.
 */
package com.torbedor.shortplay.player.block

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.getCollectCount
import com.torbedor.app.vod.scene.data.model.isCollected
import com.torbedor.app.vod.scene.data.model.setCollectStatus
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.InterceptorBlock
import com.torbedor.app.vod.scene.utils.AndroidScheduler
import com.torbedor.base.observer.LikeOrCollectObserver
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.ui.dialog.CancelCollectDialog
import com.torbedor.shortplay.player.utils.getFeedPlayerViewModel
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.extension.dpToPx
import io.reactivex.disposables.Disposable

/**
 * When isInsertReward is true, onViewCreated returns before subscribing to attach events and to
 * the global collect subject.
 */
class PlayCollectBlock(private val isInsertReward: Boolean = false) : InterceptorBlock() {

    /**
     * Holds only the global-subject subscription. It is disposed in onDestroy and again before
     * each resubscribe.
     */
    private var collectObserverDisposable: Disposable? = null
    var lottie: LottieAnimationView? = null
    var collectNum: TextView? = null
    /**
     * Mirrors what the icon currently shows, so updateCollectStatus can redraw even when the model
     * already holds the wanted value.
     */
    var collectStatus: Boolean = false

    /**
     * Set in onClick and read by the collect_add handler to choose the success toast. That handler
     * clears it after every result, success or failure.
     */
    var collectActionByClick = false

    /**
     * Un-collecting redraws the static icon at once. Collecting plays the animation, which
     * finishes on the collected drawable. Both branches change the model before any network result
     * arrives.
     */
    fun actionCollectClick() {
        if (getData(VideoModel::class.java)?.isCollected() == true) {
            getData(VideoModel::class.java)?.setCollectStatus(false)
            refreshCollectStatus()
        } else {
            getData(VideoModel::class.java)?.setCollectStatus(true)
            playCollectAnim()
        }
    }

    /**
     * Collecting never asks for confirmation. Un-collecting shows CancelCollectDialog unless the
     * config provider exists and isFeedDialogOpt returns true, and in the dialog only onSureClick
     * changes state.
     */
    fun onClick() {
        collectActionByClick = true
        if (getData(VideoModel::class.java)?.isCollected() == true) {
            if (IABConfigProvider.getOrNull()?.isFeedDialogOpt() == true) {
                putData("on_click", "collect_click")
                actionCollectClick()
            } else {
                getContext()?.let { ctx ->
                    CancelCollectDialog(ctx).apply {
                        setListener(object : CancelCollectDialog.CancelCollectListener {
                            override fun onSureClick() {
                                putData("on_click", "cancel_collect_pop_click_ok")
                                putData("on_click", "collect_click")
                                actionCollectClick()
                            }

                            override fun onCancelClick() {
                                putData("on_click", "cancel_collect_pop_click_no")
                            }
                        })
                        show()
                    }
                    // Published only when a context exists, since the dialog is shown inside the
                    // same let.
                    putData("on_track_event", "cancel_collect_pop_show")
                }
            }
        } else {
            putData("on_click", "collect_click")
            actionCollectClick()
        }
    }

    /**
     * Builds a vertical column: a 48dp frame with a centered 32dp Lottie view, then a 12sp white
     * label with a soft shadow. A null parent throws at the first line.
     */
    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        setContext(parent!!.context)
        // Registers this block so other code can fetch it with getData.
        putData(this)
        val containerViewGroup = LinearLayout(getContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        getContext()?.let {
            val lottieContainer = FrameLayout(it).apply {
                layoutParams = LinearLayout.LayoutParams(
                    48.dpToPx().toInt(),
                    48.dpToPx().toInt()
                )
            }
            // The 48dp frame leaves room for the icon to grow to 38dp during the animation without
            // moving the label.
            containerViewGroup.addView(lottieContainer)
            lottie = LottieAnimationView(getContext())
            lottie?.layoutParams = FrameLayout.LayoutParams(
                32.dpToPx().toInt(),
                32.dpToPx().toInt()
            ).apply {
                gravity = Gravity.CENTER
            }
            lottieContainer.addView(lottie)
        }
        containerViewGroup.addView(TextView(getContext()).apply {
            setShadowLayer(4f, 0f, 0f, Color.parseColor("#3f000000"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTextColor(Color.WHITE)
            textSize = 12f
        }.also { collectNum = it })
        return containerViewGroup
    }

    override fun onDestroy() {
        super.onDestroy()
        collectObserverDisposable?.dispose()
        collectObserverDisposable = null
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        // Each bind that emits true redraws from the newly bound model.
        getObservable("view_holder_bind", Boolean::class.javaPrimitiveType).subscribe {
            if (it) {
                refreshCollectStatus()
            }
        }
        getView()?.setOnClickListener {
            interceptor("collect_click") {
                onClick()
            }
        }
        // 点击收藏剧集回调，网络返回数据
        getObservable("collect_add", Boolean::class.javaPrimitiveType).observeOn(
            AndroidScheduler.mainThread()
        )
            .subscribe {
                // A failed add reverts the optimistic true to false. A successful one picks the
                // toast text from collectActionByClick.
                if (it != true) {
                    ToastUtil.centerShow("网络异常，请检查网络")
                    updateCollectStatus(false)
                } else {
                    if (collectActionByClick) {
                        ToastUtil.centerShow("追剧成功，已添加到追剧")
                    } else {
                        ToastUtil.centerShow("已为你加入追剧")
                    }
                }

                collectActionByClick = false
            }
        getObservable("collect_remove", Boolean::class.javaPrimitiveType).observeOn(
            AndroidScheduler.mainThread()
        )
            .subscribe {
                // Same as the add handler but reversed: a failed remove restores true.
                if (it != true) {
                    ToastUtil.centerShow("网络异常，请检查网络")
                    updateCollectStatus(true)
                } else {
                    ToastUtil.centerShow("取消追剧")
                }
            }
        // Copies only collect.status into the current model. An update without a collect object is
        // ignored.
        getObservable("update_video_data", VideoModel::class.java).subscribe { model ->
            model?.collect?.let {
                getData(VideoModel::class.java)?.collect?.status = model.collect?.status
                refreshCollectStatus()
            }
        }
        if (isInsertReward) return
        getObservable("is_attach_from_window", Boolean::class.javaPrimitiveType).subscribe { isAttach ->
            if (isAttach) {
                // 检查map中是否有最新收藏状态
                val videoModel = getData(VideoModel::class.java) ?: return@subscribe
                val playId = videoModel.collectionInfo?.playId ?: return@subscribe
                // collectChangeMap, keyed by playId, overrides the model on reattach. For example,
                // if the map holds true while the model holds false, updateCollectStatus(true)
                // writes true and redraws. With no entry, the view redraws from the model.
                val collectStatus =
                    getFeedPlayerViewModel()?.collectChangeMap?.get(playId)
                if (collectStatus != null) {
                    updateCollectStatus(collectStatus)
                } else {
                    refreshCollectStatus()
                }
            }
        }
        // Disposing first keeps repeated onViewCreated calls from stacking subscriptions.
        collectObserverDisposable?.dispose()
        collectObserverDisposable =
            LikeOrCollectObserver.getInstance().subject.observeOn(AndroidScheduler.mainThread())
                .subscribe {
                    if (it == null) return@subscribe
                    // Only events whose likeOrCollect equals 2 are handled, and only when both
                    // playIds are non-null and equal. handleType 1 means collected; any other
                    // value means not collected.
                    if (it.likeOrCollect == 2) {
                        val videoModel = getData(VideoModel::class.java) ?: return@subscribe
                        val playId = videoModel.collectionInfo?.playId
                        val eventPlayId = it.videoItem?.collectionInfo?.playId
                        if (playId != null && playId == eventPlayId) {
                            updateCollectStatus(it.handleType == 1)
                        }

                    }
                }
    }

    /**
     * collectStatus is set before playback. The count text updates at once, not at the end of the
     * animation.
     */
    fun playCollectAnim() {
        collectStatus = true
        lottie?.visibility = View.VISIBLE
        lottie?.imageAssetsFolder = "images"
        lottie?.repeatCount = 0
        lottie?.setAnimation(R.raw.lottie_collect_anim)
        // Clearing old listeners keeps repeated taps from piling up start and end callbacks.
        lottie?.removeAllAnimatorListeners()
        lottie?.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                // The icon is enlarged to 38dp while playing, then restored to 32dp with the
                // static drawable at the end.
                resetLayoutParams(38)
            }

            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                resetLayoutParams(32)
                lottie?.setImageResource(R.drawable.colleted)
            }
        })
        lottie?.playAnimation()
        collectNum?.text = getData(VideoModel::class.java)?.getCollectCount()
    }

    /**
     * 按当前数据刷新收藏图标和文字
     */
    fun refreshCollectStatus() {
        // Restores 32dp in case an animation was cut short at 38dp.
        resetLayoutParams(32)
        //数据
        if (getData(VideoModel::class.java)?.isCollected() == true) {
            lottie?.setImageResource(R.drawable.colleted)
            collectStatus = true
        } else {
            lottie?.setImageResource(R.drawable.collect)
            collectStatus = false
        }
        //文字
        collectNum?.text = getData(VideoModel::class.java)?.getCollectCount() ?: "收藏"
    }

    fun resetLayoutParams(sizeInDp: Int) {
        val sizeInPixels = sizeInDp.dpToPx().toInt()
        val layoutParams = lottie?.layoutParams
        // Assigning layoutParams makes the view request a layout, so the assignment is skipped
        // when the width already matches. A null lottie makes the whole method a no-op.
        if (layoutParams?.width != sizeInPixels) {
            layoutParams?.width = sizeInPixels
            layoutParams?.height = sizeInPixels
            lottie?.layoutParams = layoutParams
        }
    }

    fun updateCollectStatus(newStatus: Boolean?) {
        // A null status is ignored. Otherwise it writes when either the model or the displayed
        // state differs. For example, if the model is true but collectStatus is false, it still
        // writes true and redraws.
        if (newStatus != null && (getData(VideoModel::class.java)?.isCollected() != newStatus || collectStatus != newStatus)) {
            getData(VideoModel::class.java)?.setCollectStatus(newStatus)
            refreshCollectStatus()
        }
    }


}
