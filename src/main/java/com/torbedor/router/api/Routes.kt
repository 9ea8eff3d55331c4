package com.torbedor.router.api

import com.torbedor.app.shortvideo.main.MainProvider
import com.torbedor.app.shortvideo.provider.WebProviderImpl
import com.torbedor.app.shortvideo.provider.ab.ABConfig
import com.torbedor.base.router.ICollectProvider
import com.torbedor.eva.hoist.api.IHoistProvider
import com.torbedor.eva.hoist.impl.HoistManager
import com.torbedor.eva.hoist.impl.HookTaskManager
import com.torbedor.eva.hoist.impl.IHookTaskProvider
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.mine.MineProvider
import com.torbedor.eva.mine.PluginProvider
import com.torbedor.eva.mine.ui.fragment.mine2.MineFrag
import com.torbedor.shortplay.collect.CollectProvider
import com.torbedor.shortplay.collect.ui.PlayCollectTabFragment
import com.torbedor.shortplay.collect.ui.ShortVideoCollectPageFragment
import com.torbedor.shortplay.player.player.RedPackageProvider
import com.torbedor.shortplay.player.provider.FeedProviderImpl
import com.torbedor.shortplay.player.ui.fragment.EpisodesDetailsFeedFragment
import com.torbedor.shortplay.player.ui.fragment.RecommendFeedFragment
import com.torbedor.shortplay.player.ui.fragment.TeenagerFeedFragment
import com.torbedor.shortplay.player.ui.fragment.theader_page.TeenagerContentStoreFrag
import com.torbedor.shortplay.player.ui.fragment.theader_page.TheaterContentGroupFrag
import com.torbedor.shortplay.player.ui.fragment.theader_page.TheaterListGroupFrag
import com.torbedor.web.business.business.welfarecenter.IncentiveCenterFragment

/**
 * Every class the router can hand out. Each one carries @Route or @Provider, which gives its path.
 * Add a class here when it comes into the build.
 */
internal val routedClasses: List<Class<*>> = listOf(
    MineProvider::class.java,
    MineFrag::class.java,
    PluginProvider::class.java,
    WebProviderImpl::class.java,
    IncentiveCenterFragment::class.java,
    RedPackageProvider::class.java,
    MainProvider::class.java,
    PlayCollectTabFragment::class.java,
    TheaterContentGroupFrag::class.java,
    TheaterListGroupFrag::class.java,
    TeenagerContentStoreFrag::class.java,
    FeedProviderImpl::class.java,
    RecommendFeedFragment::class.java,
    EpisodesDetailsFeedFragment::class.java,
    TeenagerFeedFragment::class.java,
    ShortVideoCollectPageFragment::class.java
)

/**
 * Classes registered under a path without an annotation (e.g. an `object` that only implements
 * its provider interface): path to class.
 */
internal val unannotatedRoutes: Map<String, Class<*>> = mapOf(
    IHoistProvider.PATH to HoistManager::class.java,
    IHookTaskProvider.PATH to HookTaskManager::class.java,
    IABConfigProvider.PATH to ABConfig::class.java,
    ICollectProvider.PATH to CollectProvider::class.java
)
