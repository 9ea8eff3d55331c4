/*
 * Holds compile-time constants naming the feed plugin and its route prefix.
 */
package com.torbedor.shortplay.feed.api

/**
 * Feed 插件信息对象
 *
 */
object FeedPluginInfo {

    const val PLUGIN_NAME = "feed"

    //插件内路由前缀
    const val PLUGIN_ROUTER_PATH_PREFIX = "/main/feed"
}
