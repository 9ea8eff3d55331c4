/*
 * Hosts an anchor ad container pinned to the bottom-end of the player's constraint root, asks the
 * ad view model to fill it when a request event names the current episode, and slides it to line
 * up with the immersive image. onCreateView builds the container and stores it in rootView and
 * adView. onViewCreated then wires four triggers: a view-holder bind that runs initData, the ad
 * request event, immerse-state changes and root layout changes. initData fills currentEpisodeInfo
 * and hasRankTag, which the request handler reads later, so a bind must come before a request for
 * the episode id to match.
 */
package com.torbedor.shortplay.player.block

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.SectionTagInfo
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.PlayTimeManager
import com.torbedor.shortplay.player.ad.AnchorAdViewModel
import com.torbedor.shortplay.player.ui.Const
import com.torbedor.shortplay.player.ui.view.AnchorContainerFrameLayout
import com.torbedor.utils.LOG
import com.torbedor.utils.ScreenUtils
import com.torbedor.utils.extension.dpToPx

class AnchorAdBlock(
    private val adDelegate: AnchorAdViewModel?,
    val scene: Int
) : Block() {

    var currentEpisodeInfo: ExternalVideoModel? = null
    var episodeId: String = ""
    var rootView: FrameLayout? = null
    var hasRankTag = false
    var adView: AnchorContainerFrameLayout? = null


    /**
     * Works out how far rootView must move so its bottom meets the immersive image's target
     * bottom, for example image on screen at 300 with height 400, translationY 0 and
     * targetTranslationY -100 gives 600. A container at 900 with height 150 and no translation
     * gives 1050, so targetY is -450 and the container moves up 450px.
     */
    private fun adjustPosition(isImmerse: Boolean, animate: Boolean = true) {
        val immerseBlock = getData(PlayImmerseLBlock::class.java)
        val imageView = immerseBlock?.view
        val anchorContainer = rootView //当前Block内部锚点广告view容器

        // All three views are needed for the measurement, so the method logs and stops if any is
        // missing.
        if (immerseBlock == null || imageView == null || anchorContainer == null) {
            LOG.E("AnchorAdBlock", "Cannot start animation: one of the blocks/views is null.")
            return
        }

        // Posting defers the measurement until the container has been laid out, so height and
        // screen location are real values.
        anchorContainer.post {
            if (isImmerse) {
                // --- 定位逻辑 ---
                // 计算目标位置（大图底部）。
                val imageViewLocation = IntArray(2)
                imageView.getLocationOnScreen(imageViewLocation)
                // getLocationOnScreen includes the current translation, so it is subtracted to get
                // the laid-out bottom, then the image's destination translation is added.
                val immerseTargetBottom = imageViewLocation[1] + imageView.height - imageView.translationY + immerseBlock.targetTranslationY

                // 计算广告View当前的原始位置（屏幕坐标）。
                val anchorContainerLocation = IntArray(2)
                anchorContainer.getLocationOnScreen(anchorContainerLocation)
                // The container's own translation is removed for the same reason, giving its
                // untranslated bottom, so repeated calls do not add offsets on top of each other.
                val anchorOriginalBottom = anchorContainerLocation[1] + anchorContainer.height - anchorContainer.translationY

                //相对移动位置
                val targetY = immerseTargetBottom - anchorOriginalBottom

                LOG.I("AnchorAdBlock", "Aligning: immerseTargetBottom=$immerseTargetBottom, anchorOriginalBottom=$anchorOriginalBottom -> targetY=$targetY")
                // Starting from the current translationY lets a new animation carry on from
                // wherever an earlier one stopped.
                if (animate) startAnimation(anchorContainer, 200, anchorContainer.translationY, targetY) else anchorContainer.translationY = targetY
            } else {
                LOG.I("AnchorAdBlock", "Restoring original position.")
                if (animate) startAnimation(anchorContainer, 200, anchorContainer.translationY, 0f) else anchorContainer.translationY = 0f
            }
        }
    }



    /**
     * Returns the section tag only when the bound model is an ExternalVideoModel, and null for any
     * other model or none.
     */
    private fun getTagContent():SectionTagInfo?{
       val model =  getData(VideoModel::class.java) as? ExternalVideoModel
        model?.let {
            return it.sectionTag
        }?: run {
            return null
        }

    }


    /**
     * Runs on every view-holder bind. A non-null tag on adView is taken to mean this block is
     * being reused, so the previous ad's child views are cleared.
     */
    private fun initData() {
        val external = getData(VideoModel::class.java) as? ExternalVideoModel
        currentEpisodeInfo = external
        hasRankTag = !getTagContent()?.content.isNullOrEmpty()
        if (adView?.tag != null) {
            LOG.I("锚点广告", "[主工程] 当前block 是被复用的，需要清除子view")
            if ((adView?.childCount ?: 0) > 0) {
                adView?.removeAllViews()
            }
        }
    }

    /** @param duration 动画时长 */
    @SuppressLint("Recycle")
    private fun startAnimation(imageView: FrameLayout, duration: Long, startY: Float, endY: Float) {
        val animator = ObjectAnimator.ofFloat(imageView, "translationY", startY, endY)
        animator.duration = duration
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) { super.onAnimationEnd(animation) }
        })
        animator.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        parent: ViewGroup?
    ): View {
        putData(this@AnchorAdBlock)
        val flRoot = FrameLayout(parent!!.context)
        // Width is the screen width minus 16dp and 72dp, for example 1080 - 48 - 216 = 816px at
        // density 3.
        val lpRoot = ConstraintLayout.LayoutParams(
            ScreenUtils.getScreenWidth(parent.context) - 16.dpToPx().toInt() - 72.dpToPx().toInt(),
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        lpRoot.bottomToBottom = R.id.constraint_root
        lpRoot.endToEnd = R.id.constraint_root
        lpRoot.bottomMargin = 12.dpToPx().toInt()
        flRoot.layoutParams = lpRoot
        flRoot.id = R.id.anchor_Ad_fl
        rootView = flRoot
        val adContainer = AnchorContainerFrameLayout(parent.context)
        // The ad container has a fixed size of 173 by 133dp inside the root frame.
        val lpAd = FrameLayout.LayoutParams(173.dpToPx().toInt(), 133.dpToPx().toInt())
        flRoot.addView(adContainer, lpAd)
        adView = adContainer
        return flRoot
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        getObservable("view_holder_bind", Boolean::class.java).subscribe {
            if (it) initData()
        }
        getObservable(PlayTimeManager.REQUEST_ANCHOR_AD_EVENT,String::class.java).subscribe {
            // The id is rebuilt as "playId-order" on every event; with no episode info the
            // template yields "null-null", which normally matches no request.
            episodeId =  "${currentEpisodeInfo?.collectionInfo?.playId}-${currentEpisodeInfo?.collectionInfo?.order}"
            LOG.I("锚点广告","触发 请求广告的 id  [$it]. 当前 播放的剧 的id  [$episodeId].")
            if (it == episodeId) {
                LOG.I("锚点广告","[主工程]id [$episodeId] 收到 触发请求广告 ,当前 是否在 推荐流 ${scene == Const.SCENE_TYPE_FEED} ,当前是否有标签 ？$hasRankTag")
                // 推荐流页面且有标签时不请求锚点广告
                if (scene != Const.SCENE_TYPE_FEED || !hasRankTag) {
                    LOG.I("锚点广告","[主工程] id [$episodeId] 开始请求锚点广告 ！")
                    adDelegate?.requestAd(adView, episodeId,currentEpisodeInfo?.collectionInfo?.sourceType?:0)
                }else{
                    LOG.I("锚点广告","[主工程] 当前在 推荐流页面 并且存在标签 ，本次不请求广告！")
                }
            }
        }
        getObservable("immerse_state_change", Boolean::class.java).subscribe { isImmerse ->
            adjustPosition(isImmerse)
        }
        // Only height changes matter here. While the immerse state is on, the container is
        // realigned at once without animation, so its new height does not leave it misplaced.
        rootView?.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val height = bottom - top
            val oldHeight = oldBottom - oldTop
            if (height != oldHeight && PlayImmerseLBlock.isImmerseState()) {
                adjustPosition(true,false)
            }
        }
    }
}
