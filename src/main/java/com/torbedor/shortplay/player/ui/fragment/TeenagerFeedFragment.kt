package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.RecommendFeedViewModel

/** The home feed of teenager mode: the recommend feed's dramas, each page the video alone. */
@Module("feed")
@Route(path = "/main/feed/player/teenagerFeed")
class TeenagerFeedFragment : BaseFeedFragment<RecommendFeedViewModel>() {
    override fun getPageName(): String = "青少年模式"
}
