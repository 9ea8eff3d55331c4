/*
 * Builds the player screen and the short-video feed root in code, without layout XML, and gives
 * key views resource ids so callers can find them with findViewById. generatePlayActivityView
 * stacks a video container, a parent frame and a header bar inside a transparent full-screen root.
 * getShortFeedRootView nests the scene view under a status overlay, then adds a bottom ad
 * container and a hidden offline notice. Child order sets drawing order, so views added later sit
 * on top.
 */
package com.torbedor.shortplay.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.ShortVideoSceneView
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.utils.DPs

object ViewFactory {

    fun generatePlayActivityView(context: Context): FrameLayout {

        // The transparent background lets whatever sits behind this root show through wherever no
        // child draws.
        val rootLayout = FrameLayout(context).apply {
            this.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.setBackgroundColor(Color.TRANSPARENT)
        }
        val videoRootView = FrameLayout(context)
        videoRootView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        videoRootView.id = R.id.frame_layout
        // With clipChildren off, children of this container can draw outside its bounds instead of
        // being cut at its edges.
        videoRootView.clipChildren = false
        rootLayout.addView(videoRootView)

        val parentLayout = FrameLayout(context)
        parentLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayout.id = R.id.parent_frame
        parentLayout.clipChildren = false
        // Added after the video container, so anything placed in this frame draws above the video.
        rootLayout.addView(parentLayout)

        val headerLayout = LinearLayout(context)
        // Height is DPs.dp56 with DPs.dp34 of top padding, so the back icon, label and menu icon
        // fill only the space left below the padding.
        headerLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DPs.dp56)
        headerLayout.orientation = LinearLayout.HORIZONTAL
        headerLayout.setPadding(0, DPs.dp34, 0, 0)
        val backView = ImageView(context).apply {
            this.id = R.id.iv_video_back
            this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.setPadding(DPs.dp20, 0, 0, 0)
            this.setImageResource(R.drawable.icon_back_withe)
        }
        headerLayout.addView(backView)

        val spaceView = Space(context).apply {
            // Zero width with weight 1 takes all spare width, which pushes the speed label and
            // menu icon to the right edge.
            this.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F)
        }
        headerLayout.addView(spaceView)
        val speedRate = TextView(context).apply {
            this.id = R.id.tv_speed
            this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The horizontal padding here comes from the DPs in com.torbedor.app.vod.scene.utils,
            // not the DPs imported above.
            this.setPadding(com.torbedor.app.vod.scene.utils.DPs.dp8, 0, com.torbedor.app.vod.scene.utils.DPs.dp8, 0)
            this.gravity = Gravity.CENTER_VERTICAL
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // The icon is drawn to the left of the text, separated by compoundDrawablePadding.
            this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_speed, 0, 0, 0)
            this.compoundDrawablePadding = DPs.dp1
            this.setTextColor(Color.WHITE)
            this.text = "倍速"
        }
        headerLayout.addView(speedRate)
        val threePoint = ImageView(context).apply {
            this.id = R.id.iv_top_right_three_point
            this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.setPadding(DPs.dp18, 0, DPs.dp18, 0)
            this.setImageResource(R.drawable.lib_plugin_feed_ic_svg_vertial_three_point_white)
        }
        headerLayout.addView(threePoint)

        // A fixed-width trailing gap keeps the menu icon off the right edge.
        var spaceView1 = Space(context).apply {
            this.layoutParams = LinearLayout.LayoutParams(DPs.dp12, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        headerLayout.addView(spaceView1)
        // Added last, so the header draws above both full-screen layers.
        rootLayout.addView(headerLayout)

        return rootLayout
    }

    /**
     * Suppresses the lint warning for context.getDrawable, which is used for the button background
     * below.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun getShortFeedRootView(context: Context):FrameLayout{
        // Outer root with id fl_video_root. Its children, in order, are the short-video root, the
        // bottom ad container and the offline layer.
        val videoRootView = FrameLayout(context)
        videoRootView.id = R.id.fl_video_root
        videoRootView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val flShortVideoRoot = FrameLayout(context)
        flShortVideoRoot.id = R.id.fl_shortvideo_root
        flShortVideoRoot.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val shortVideoSceneView = ShortVideoSceneView(context)
        shortVideoSceneView.id = R.id.video_sceneview
        shortVideoSceneView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        flShortVideoRoot.addView(shortVideoSceneView)
        // This full-size status layer is added after the scene view, so it covers the video when
        // something is placed in it.
        val fldOtherStatus = FrameLayout(context)
        fldOtherStatus.id = R.id.other_status
        fldOtherStatus.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        flShortVideoRoot.addView(fldOtherStatus)

        videoRootView.addView(flShortVideoRoot)

        val flBottomAdContainer = FrameLayout(context)
        flBottomAdContainer.id = R.id.fl_bottom_ad
        flBottomAdContainer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Spans the whole root, with clipping off so ad views can draw past its bounds.
        flBottomAdContainer.clipChildren = false
        videoRootView.addView(flBottomAdContainer)

        val fldOfflineLayer = FrameLayout(context)
        fldOfflineLayer.id = R.id.layout_offline
        // Starts hidden and callers must show it. Because it is added last, it then covers the
        // video and ad layers.
        fldOfflineLayer.visibility = View.GONE
        fldOfflineLayer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val llOfflineContent = LinearLayout(context)
        llOfflineContent.orientation = LinearLayout.VERTICAL
        llOfflineContent.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
        // The third argument centres the column inside the full-size offline layer.
        llOfflineContent.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        fldOfflineLayer.addView(llOfflineContent)

        val ivIcon = ImageView(context)
        ivIcon.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            this.gravity = Gravity.CENTER_HORIZONTAL
        }
        ivIcon.setImageResource(R.drawable.ic_error_no_data)
        llOfflineContent.addView(ivIcon)

        val tvTitle = TextView(context)
        tvTitle.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            this.topMargin = DPs.dp16
            this.gravity = Gravity.CENTER_HORIZONTAL
        }
        tvTitle.setText("当前短剧已下架，请观看其他短剧")
        tvTitle.textSize = 14f
        tvTitle.setTextColor(Color.WHITE)
        llOfflineContent.addView(tvTitle)
        val tvButton = TextView(context)
        // Of the notice's icon, title and button, only the button has an id, so it alone can be
        // looked up.
        tvButton.id = R.id.tv_find_short_play
        tvButton.text = "找短剧"
        tvButton.textSize = 14f
        tvButton.setTextColor(Color.WHITE)
        tvButton.background = context.getDrawable(R.drawable.bg_find_play_btn)
        tvButton.gravity = Gravity.CENTER
        // The size is fixed at DPs.dp114 by DPs.dp36 with DPs.dp32 above it, so the button keeps
        // its box whatever its text.
        tvButton.layoutParams = LinearLayout.LayoutParams(DPs.dp114, DPs.dp36).apply {
            this.topMargin = DPs.dp32
        }
        llOfflineContent.addView(tvButton)

        videoRootView.addView(fldOfflineLayer)
        return videoRootView
    }

}
