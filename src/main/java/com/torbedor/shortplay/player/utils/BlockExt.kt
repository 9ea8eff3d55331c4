package com.torbedor.shortplay.player.utils

import com.torbedor.app.track.ITrackable
import com.torbedor.app.view.block.Block
import com.torbedor.app.view.block.BlockManager
import com.torbedor.base.FragmentBase
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel

/** The player view model of the feed page [block] is shown in. */
fun getPlayerViewModel(block: Block): FeedPlayerViewModel? = block.fragment?.let { FeedPlayerViewModel.getViewModel(it) }

fun BlockManager.getPlayerViewModel(): FeedPlayerViewModel? = getPlayerViewModel(this)

fun Block.getFeedPlayerViewModel(): FeedPlayerViewModel? = getPlayerViewModel(this)

/** What tracks the events of the page [block] is shown in. */
fun getTrackView(block: Block): ITrackable? =
    (block.fragment as? FragmentBase)?.takeIf { it.isViewTrackInitialized() }?.mViewTrack
