package com.torbedor.shortplay.player.utils

import com.torbedor.app.track.ITrackable
import com.torbedor.app.view.block.Block
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.FragmentBase
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.ui.fragment.TriviaScene

/** The player view model of the feed page [block] is shown in. */
fun getPlayerViewModel(block: Block): FeedPlayerViewModel? = block.fragment?.let { FeedPlayerViewModel.getViewModel(it) }

fun BlockManager.getPlayerViewModel(): FeedPlayerViewModel? = getPlayerViewModel(this)

fun Block.getFeedPlayerViewModel(): FeedPlayerViewModel? = getPlayerViewModel(this)

/** What tracks the events of the page [block] is shown in. */
fun getTrackView(block: Block): ITrackable? =
    (block.fragment as? FragmentBase)?.takeIf { it.isViewTrackInitialized() }?.mViewTrack

/** Whether [block]'s page plays a drama's trivia clips rather than its episodes. */
fun isTriviaEpisodesDetails(block: Block): Boolean = block.getData(VideoModel::class.java)?.sceneId == TriviaScene.ID
