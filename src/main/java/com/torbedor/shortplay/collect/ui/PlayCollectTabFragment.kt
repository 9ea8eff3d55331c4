package com.torbedor.shortplay.collect.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.torbedor.base.BlankFragment
import com.torbedor.base.FragmentBase
import com.torbedor.base.PageRecordSp
import com.torbedor.router.annotation.Route
import com.torbedor.router.api.Router
import java.lang.ref.WeakReference

/**
 * The home tab: its top tabs ([TABS], name to route path) in a ViewPager2 tagged
 * "tag_home_page_viewpager", which the feed pages look up. A path with no page routed shows the
 * blank page, as the main page's tabs do. The top tab shown is recorded as
 * "PLAY_COLLECT_TAB_FRAGMENT_TAB_POS", which the episode player reads when it goes back.
 */
@Route(path = "/main/collect/collect/collectpage")
class PlayCollectTabFragment : FragmentBase() {
    private var pager: ViewPager2? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewPager2(inflater.context).apply {
            tag = "tag_home_page_viewpager"
            adapter = object : FragmentStateAdapter(this@PlayCollectTabFragment) {
                override fun getItemCount(): Int = TABS.size

                override fun createFragment(position: Int): Fragment {
                    val path = TABS[position].second
                    return Router.getInstance().getFragment(path) ?: BlankFragment.newInstance(path)
                }
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = PageRecordSp.setInt("PLAY_COLLECT_TAB_FRAGMENT_TAB_POS", position)
            })
        }.also { pager = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        current = WeakReference(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pager = null
        if (current?.get() === this) current = null
    }

    /** Shows the top tab called [name]; an unknown name changes nothing. */
    fun toTabByName(name: String) {
        val index = TABS.indexOfFirst { it.first == name }
        if (index >= 0) pager?.setCurrentItem(index, false)
    }

    fun getCurrentTabName(): String? = pager?.let { TABS.getOrNull(it.currentItem)?.first }

    companion object {
        val TABS = listOf("RECOMMENDED" to "/main/feed/player/recommendFeed")

        /** The home tab on screen, if any. */
        var current: WeakReference<PlayCollectTabFragment>? = null
            private set
    }
}
