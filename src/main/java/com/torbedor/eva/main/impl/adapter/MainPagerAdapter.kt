package com.torbedor.eva.main.impl.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The main page's tabs: one fragment per position, with the route path it came from. */
class MainPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private val fragments = ArrayList<Fragment>()
    private val paths = ArrayList<String>()

    /** Puts [fragment] (from [path]) at [position], before the one there, if any. */
    fun addFragment(position: Int, fragment: Fragment, path: String) {
        fragments.add(position, fragment)
        paths.add(position, path)
    }

    /** The fragment at [position], or null outside the tabs. */
    fun getFragment(position: Int): Fragment? = fragments.getOrNull(position)

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
