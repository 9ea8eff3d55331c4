package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.shortplay.feed.viewmodel.AbsFeedViewModel

// Feed pages this app does not have; the feeds' completion and collect-player rules ask for them by type.

/** The theater's vertical feed. */
abstract class TheaterFeedFragment : BaseFeedFragment<AbsFeedViewModel>()

/** A short video's detail feed. */
abstract class ShortVideoDetailsFeedFragment : BaseFeedFragment<AbsFeedViewModel>()

/** A drama's trivia (preview) feed. */
abstract class TriviaDetailsFeedFragment : BaseFeedFragment<AbsFeedViewModel>()

/** The short-video feed. */
abstract class ShortvideoFeedFragment : BaseFeedFragment<AbsFeedViewModel>()
