/*
 * Holds shared string constants for content screens: four channel identifiers, key and value
 * strings used for tracking data, and relative request paths. No logic or state lives here.
 * Callers read each value directly from the object.
 */
package com.torbedor.shortplay.player.ui.content

object ContentConstant {

    /**
     * All four channel constants hold the same value, so choosing among them by build or privacy
     * mode yields the same identifier.
     */
    const val SHORT_CHANNEL_RELEASE = "selected_zy543f7b"

    const val SHORT_CHANNEL_SANDBOX = "selected_zy543f7b"

    const val SHORT_CHANNEL_RELEASE_PRIVACY = "selected_zy543f7b"

    const val SHORT_CHANNEL_SANDBOX_PRIVACY = "selected_zy543f7b"

    const val SOURCE_THEATER = "theater"
    const val TRACK_DUANSHIPINHEJI_ID = "duanju_id"

    const val TRACK_DUANSHIPINHEJI_NAME = "duanju_name"

    const val TRACK_MAIN_DUANSHIPINHEJI_ID = "main_duanju_id"
    const val TRACK_MAIN_DUANSHIPINHEJI_NAME = "main_duanju_name"

    const val TRACK_POSITION = "position"

    const val TRACK_HEJI_TYPE = "heji_type"

    const val TRACK_JUJI_ID = "juji_id"
    const val TRACK_JUJI_NAME = "juji_name"

    const val TRACK_IS_TOUFANG = "is_toufang"
    /**
     * Page names are written in display text, while the matching page types such as
     * TRACK_RANKING_PAGE_TYPE are short lowercase identifiers.
     */
    const val TRACK_PAGE_NAME = "剧场页"
    const val TRACK_PAGE_NAME_KEY = "page"
    const val TRACK_RANKING_PAGE_NAME = "排行榜页"
    const val TRACK_RANKING_PAGE_TYPE = "rank"
    const val TRACK_THEATER_DETAIL_PAGE_NAME = "短剧详情页"
    const val TRACK_THEATER_DETAIL_PAGE_TYPE = "duanjudetail"
    const val TRACK_RANKING_DUANJU = "排行榜短剧"

    /**
     * This aliases SOURCE_THEATER, so both carry "theater" and editing one changes the other.
     */
    const val TRACK_PAGE_TYPE = SOURCE_THEATER
    const val TRACK_PAGE_TYPE_KEY = "page_type"
    const val TRACK_TOP_TAB = "top_tab"
    const val TRACK_TOP2_TAB = "top2_tab"
    const val TRACK_TOP_TAB_TYPE = "top_tab_type"
    const val TRACK_WINDOW_NAME = "window_name"
    const val TRACK_HEJIDUANJU = "短剧"

    const val TRACK_HEJIFEED = "feed流"
    const val TRACK_HOT_BILLBOARD = "实时热榜内容标签"
    /**
     * This holds the same text as TRACK_HEJIDUANJU, so the two compare equal.
     */
    const val TRACK_TOP_TAB_VALUE = "短剧"
    const val TRACK_BILLBOARD = "榜单"

    const val TRACK_CONTENT = "content"
    const val TRACK_REQUEST_ID = "request_id"

    const val KEY_TOUFANG_TO_TAB = "KEY_TOUFANG_TO_TAB"



    /**
     * These URL constants are paths starting with "/" and have no host, so callers must join them
     * to a base address.
     */
    const val URL_TAB_LIST = "/bookstore/local/visual/standard/nav/v2"


    const val URL_SHORT_PLAY_LIST = "/bookstore/local/visual/channel/list"
    const val URL_WISH_LIST="/video/client/social/wishlist/list"


}
