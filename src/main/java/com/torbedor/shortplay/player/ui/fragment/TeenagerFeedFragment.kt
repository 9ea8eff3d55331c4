package com.torbedor.shortplay.player.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.torbedor.base.router.mine
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel
import com.torbedor.shortplay.player.utils.DPs

/**
 * The home feed of teenager mode: the recommend feed's dramas, each page the video alone, under
 * an entry to the teenager-mode page (where the mode is turned off).
 */
@Module("feed")
@Route(path = "/main/feed/player/teenagerFeed")
class TeenagerFeedFragment : BaseFeedFragment<RecommendFeedViewModel>() {
    override fun getPageName(): String = "青少年模式"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as FrameLayout).addView(TextView(view.context).apply {
            text = "青少年模式"
            setTextColor(Color.WHITE)
            setBackgroundColor(0x80000000.toInt())
            setPadding(DPs.dp12, DPs.dp6, DPs.dp12, DPs.dp6)
            setOnClickListener { mine().enterTeenagerActivity() }
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END).apply {
            topMargin = DPs.dp56
            marginEnd = DPs.dp16
        })
    }
}
