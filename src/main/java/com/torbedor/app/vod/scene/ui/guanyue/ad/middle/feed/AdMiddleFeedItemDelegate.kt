/*
 * Shows each middle-feed ad's prebuilt view as a full-page ViewPager page and reports whether it
 * is visible to the view model. Binding moves the ad view into the holder's page. Attaching then
 * publishes (true, item) and detaching publishes (false, item). This works only because bind
 * records the item before the page can be attached.
 */
package com.torbedor.app.vod.scene.ui.guanyue.ad.middle.feed

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.base.bean.AdMiddleFeedData
import com.torbedor.shortplay.player.ad.AdMiddleFeedViewModel

/**
 * A middle-feed ad page: the ad's view, full page. Its showing (attached) and hiding go to the view
 * model's adShowState.
 */
class AdMiddleFeedItemDelegate(private val viewModel: AdMiddleFeedViewModel) :
    ItemViewDelegate<AdMiddleFeedData, AdMiddleFeedItemDelegate.ViewHolder>() {

    class ViewHolder(val page: FrameLayout) : RecyclerView.ViewHolder(page) {
        /**
         * Null until the first bind, and while it is null the attach and detach callbacks publish
         * nothing.
         */
        var item: AdMiddleFeedData? = null
    }

    override fun onCreateViewHolder(context: Context, parent: ViewGroup) = ViewHolder(FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: ViewHolder, item: AdMiddleFeedData) {
        holder.item = item
        holder.page.removeAllViews()
        (item.adView.parent as? ViewGroup)?.removeView(item.adView)
        holder.page.addView(item.adView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        holder.item?.let { viewModel.adShowState.value = true to it }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        holder.item?.let { viewModel.adShowState.value = false to it }
    }
}
