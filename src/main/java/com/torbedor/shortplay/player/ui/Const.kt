/*
 * Holds the player module's shared codes and keys in one singleton, so every screen, command and
 * report uses the same values. Int codes name content, scene, feed item and guide types. String
 * values serve as command names, argument keys, storage flags, ad positions and report event and
 * field names, with feed and player keys grouped under Param. Members declared const are inlined
 * into callers at compile time, while plain val members and listRetryCode are read from the object
 * at run time, so only the latter cause the init block to run.
 */
package com.torbedor.shortplay.player.ui

/**
 * 播放器模块使用的常量
 */
object Const {

    /**
     * 内容类型
     */
    const val ContentType_ShortPlay = 1
    /**
     * Content types are the Int codes 1 and 2; any other value matches neither constant.
     */
    const val ContentType_ShortVideo = 2

    /**
     * 场景类型
     */
    const val SCENE_TYPE_FEED: Int = 1
    /**
     * Scene codes run from 1 to 4, with codes 3 and 4 being the short-video forms of feed (1) and
     * player (2).
     */
    const val SCENE_TYPE_PLAYER: Int = 2
    const val SCENE_TYPE_FEED_SHORT: Int = 3
    const val SCENE_TYPE_PLAYER_SHORT: Int = 4

    /**
     * 影视推荐feed页填充广告类型
     */
    const val ITEM_TYPE_NO_AD = 0
    /**
     * Item type 0 marks a plain content item and 1 to 3 mark ad kinds; the ITEM_SUB_TYPE strings
     * below further split type 1.
     */
    const val ITEM_TYPE_FEED_AD = 1
    const val ITEM_TYPE_REWARD_AD = 2 //激励视频广告
    const val ITEM_TYPE_GROUP_AD = 3 //图集广告
    //feed广告的子类型
    const val ITEM_SUB_TYPE_FEED_COMMON_AD = "common"//通用
    const val ITEM_SUB_TYPE_FEED_PARK_AD = "park"
    const val ITEM_SUB_TYPE_FEED_GROUP_AD = "group"//图集广告

    /**
     * Typed Long so it compares with Long values without conversion; being const, a changed value
     * reaches callers only once they are recompiled.
     */
    const val PRE_LOAD_START = 30000L

    /**
     * 跳转下一部剧
     */
    const val COMMAND_GOTO_NEXT_PLAY = "COMMAND_GOTO_NEXT_PLAY"

    /**
     * 进入播放页、返回的参数
     */
    const val COMMAND_PARAM_START_PLAY = "start_play"
    /**
     * These keys and values are arbitrary strings, so sender and receiver stay in step only by
     * both using these constants.
     */
    const val COMMAND_PARAM_GO_BACK = "command_param_go_back"

    /**
     * 暂停播放，恢复播放
     */
    const val PLAY_STATE = "play_state"
    const val PLAY_STATE_PAUSE = "pause"
    /**
     * PLAY_STATE is the key, and PLAY_STATE_PAUSE or PLAY_STATE_PLAY is its value.
     */
    const val PLAY_STATE_PLAY = "play"


    /**
     * 命令参数
     */
    const val COMMAND_PARAM_CHAPTER_INDEX = "chapterIndex"//参数：剧集index
    /**
     * Param.PLAY_ID holds the same string "playId", so either constant reads or writes the same
     * entry in a shared map or bundle.
     */
    const val COMMAND_PARAM_PLAY_ID = "playId"//参数：剧集id

    /**
     * 中插广告
     * 奖励视频广告广告类型
     */
    const val COMMAND_MIDDLE_AD_TYPE_REWARD = "COMMAND_MIDDLE_AD_TYPE_REWARD"
    const val COMMAND_MIDDLE_AD_HASH_CODE = "COMMAND_MIDDLE_AD_HASH_CODE"

    /**
     * 中插广告是插屏广告
     */
    const val MIDDLE_AD_TYPE_INTERSTITIAL = "COMMAND_MIDDLE_AD_TYPE_INTERSTITIAL"

    const val MIDDLE_AD_GET_BOTTOM_TIP = "COMMAND_MIDDLE_AD_GET_BOTTOM_TIP"

    /**
     * 预加载广告
     */
    const val COMMAND_PRE_LOAD_AD = "COMMAND_PRE_LOAD_AD"

    /**
     * 点击免广告按钮
     */
    const val COMMAND_CLICK_AD_FREE_BUTTON = "command_click_ad_free_button"
    /**
     * The command name COMMAND_IS_USR_IN_FREE and the key Param.PARAM_IS_USR_IN_FREE are different
     * strings and cannot stand in for each other.
     */
    const val COMMAND_IS_USR_IN_FREE = "command_is_usr_in_free"
    const val COMMAND_SHOW_AD_FREE_VIDEO = "command_show_ad_free_video"

    /**
     * 开始播放中插广告
     */
    const val COMMAND_MIDDLE_REWARD_VIDEO = "COMMAND_MIDDLE_REWARD_VIDEO"
    const val COMMAND_MIDDLE_REWARD_VIDEO_CLOSE = "COMMAND_MIDDLE_REWARD_VIDEO_CLOSE"

    /**
     * 奖励视频获得红包和金额
     */
    const val COMMAND_PARAM_REWARD_WECHAT_MONEY = "reward_wechat_money"
    const val COMMAND_PARAM_REWARD_RED_PACK_MONEY = "reward_red_pack_money"
    const val COMMAND_PARAM_REWARD_CHAPTER_AMOUNT = "reward_chapter_amount" //提前解锁话数


    const val PARAM_CLOSE_AD = "param_close_ad"
    const val PARAM_USR_NAME = "param_usr_name"
    const val IS_REWARD_VIDEO_ACTIVITY = "IS_REWARD_VIDEO_ACTIVITY"


    /**
     * Every member of Param is const, so reading one is inlined and initializes neither Param nor
     * Const.
     */
    object Param {
        /**
         * 是否预加载广告
         */
        const val IS_PRELOAD = "is_preload"

        /**
         * 通用属性
         */
        const val CONTENT_TYPE = "content_type"
        const val SCENE_TYPE = "scene_type"//场景类型

        /**
         * 推荐feed的关键参数
         */
        const val ITEM_TYPE = "item_type"//广告、非广告、后端推荐广告（图集）
        const val ITEM_ID = "item_id"//影视剧id
        const val ITEM_POSITION = "item_position"//影视剧在列表中的位置
        const val IS_FEE = "isFee"//是否付费
        const val IS_VIP = "isVip"//是否是vip
        const val IS_MAIN = "isMain"//是否是主剧
        const val ITEM_COUNT = "item_count"//影视剧当前集数

        const val PLAY_TYPE = "PLAY_TYPE"

        /**
         * 播放器页面上报参数
         */
        const val PLAY_ID = "playId"//剧集id
        const val EPISODE_ID = "episode_id"//集id
        const val ITEM_SUB_TYPE = "item_sub_type"//广告子类型
        const val USER_NAME = "usr_name"//用户名

        const val AD_START_IN_POSITION = "ad_start_in_position"
        const val PARAM_IS_USR_IN_FREE = "param_is_usr_in_free"

        const val BOTTOM_BANNER_HEIGHT = "param_bottom_banner_height"
        const val BOTTOM_BANNER_SHOW = "param_bottom_banner_show"

        const val NO_AD_CUSTOM_COUNT = "no_ad_custom_count"
        const val NO_AD_TIME = "no_ad_time"
        const val NO_AD_TOTAL_COUNT = "no_ad_total_count"
    }

    /**
     * The init block fills this list with twelve codes when Const first initializes. Because it is
     * a var holding a MutableList, any caller can add, remove or replace entries, and every other
     * reader sees the change.
     */
    var listRetryCode: MutableList<Int> = ArrayList()

    /**
     * Runs once, on the first run-time access to Const, such as reading a plain val. Reading only
     * const members does not trigger it, since their values are inlined.
     */
    init {
        listRetryCode.add(-499980)
        listRetryCode.add(-499971)
        listRetryCode.add(-499899)
        listRetryCode.add(-499897)
        listRetryCode.add(-499898)
        listRetryCode.add(-499896)
        listRetryCode.add(-499895)
        listRetryCode.add(-499894)
        listRetryCode.add(-499893)
        listRetryCode.add(-499799)
        listRetryCode.add(-1414092869)
        listRetryCode.add(-499981)
    }

    /**
     * 播放页引导类型
     */
    const val GUIDE_TYPE_DEFAULT = 0
    /**
     * Guide codes run from 0 to 4, with 0 as the default.
     */
    const val GUIDE_TYPE_SWITCH = 1   //切换
    const val GUIDE_TYPE_LIKE = 2   //喜欢
    const val GUIDE_TYPE_LONGCLICK = 3  //长按
    const val GUIDE_TYPE_FULLSCREEN = 4//全屏

    
    /**
     * Four of these flags pair with guide types 1 to 4; HAS_SHOWED_FOLLOW has no matching guide
     * code.
     */
    const val HAS_SHOWED_SWITCH = "HAS_SHOWED_SWITCH"
    const val HAS_SHOWED_LIKE = "HAS_SHOWED_LIKE"
    const val HAS_SHOWED_LONGCLICK = "HAS_SHOWED_LONGCLICK"
    const val HAS_SHOWED_FULLSCREEN = "HAS_SHOWED_FULLSCREEN"
    const val HAS_SHOWED_FOLLOW = "HAS_SHOWED_FOLLOW"

    /**
     * 广告位
     */
    val POS_PLAYER_FEED = "PLAYER_FEED"
    /**
     * Of the four ad positions only POS_VIDEO_END_SCREEN is const, so only it can be inlined or
     * used in annotations.
     */
    val POS_VIDEO_PLAYER = "VIDEO_PLAYER"
    const val POS_VIDEO_END_SCREEN = "VIDEO_END_SCREEN"
    val POS_CSJ_MDAD_MIX = "CSJ_MDAD_MIX"


    /**
     * These command names are plain val, so they are read from the object at run time and
     * accessing them initializes Const.
     */
    val COMMAND_PRE_LOAD_REWARD_VIDEO = "COMMAND_PRE_LOAD_REWARD_VIDEO" // 预加载奖励视频广告
    val COMMAND_NEED_INSERT_MIDDLE_AD_NEXT = "COMMAND_NEED_INSERT_MIDDLE_AD_NEXT" // 需要播放下一条中插
    val COMMAND_MIDDLE_AD_INSERT_SUCCEED = "COMMAND_MIDDLE_AD_INSERT_SUCCEED" // 中插广告插入成功
    val COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE = "COMMAND_LOAD_FROM_CACHE_ONLY_COMPLETE"

    val TAG_PLAYER = "TAG_PLAYER"
    val REQUEST_GOTO_PLAYER_DATA = "REQUEST_GOTO_PLAYER_DATA"

    /**
     * 广告类型
     */
    val AD_TYPE = "AD_TYPE"

    /**
     * 信息流刷新
     */
    val LIVE_BUS_REFRESH = "refresh"

    /**
     * 播放下一部
     */
    val LIVE_BUS_NEXT_PLAY = "nextPlay"

    /**
     * 命令键
     */
    val COMMAND = "transact_command"

    /**
     * 隐藏加载动画
     */
    val LIVE_HIDE_LOADING = "hideLoading"

    /**
     * 投放刷新
     */
    val LIVE_BUS_TOU_FANG_REFRESH = "tou_fang_refresh"

    /**
     * 投放剧集id
     */
    val TOUFANG_PLAY_ID = "toufang_play_id"
    /**
     * Page names are literal Chinese text, while page types are lowercase ASCII identifiers; the
     * two are kept as separate values.
     */
    val PAGE_FEATURED = "精选feed页"
    val PAGE_TYPE_FEATURED = "featurefeed"

    val BAR_TAB_NAME = "首页"

    val EVENT_FEATURED_EXPOSURE = "enter_featurefeed_page"
    val EVENT_FEATURED_ELEMENT_EXPOSURE = "get_featurefeed_content"
    val EVENT_FEATURED_CONTET_CLICK = "click_featurefeed_content"

    /**
     * The play page follows the featured page's pattern: a page name, a page type, and enter, get
     * and click event names.
     */
    val PAGE_PLAY = "播放页"
    val PAGE_TYPE_PLAY = "play"
    val EVENT_PLAY_EXPOSURE = "enter_play_page"
    val EVENT_PLAY_CONTET_EXPOSURE = "get_play_content"
    val EVENT_PLAY_CONTENT_CLICK = "click_play_content"
    val EVENT_PLAY_TIME = "play_time"
    val START_TIME = "start_time"
    val END_TIME = "end_time"

    /**
     * START_TIME, END_TIME and STAY_TIME are field keys, not event names.
     */
    val STAY_TIME = "stay_time"

    val EVENT_UPDATETIPWINDOW_EXPOSURE = "enter_updatetipwindow_page"
    val EVENT_UPDATETIPWINDOW_CONTENT_CLICK = "click_updatetipwindow_content"

    val PAGE_TYPE_UPDATETIPWINDOW = "updatetipwindow"

    val EVENT_UPDATETIPWINDOW_CONTENT_EXPOSURE = "get_updatetipwindow_content"

    val EVENT_TASK_CALENDER_RESULT = "task_calender_result"

    /**
     * The first four position constants are plain values, while POSITION_NUMBER is a key.
     */
    val POSITION_REMIND = "remind"
    val POSITION_LEFTWINDOW = "leftwindow"
    val POSITION_AUTO = "auto"

    val POSITION_RIGHTBAR = "rightbar"

    val POSITION_NUMBER = "position_number"

    /**
     * The main series and the main episode are each given an id key and a name key.
     */
    val MAIN_DUANJU_ID = "main_duanju_id"
    val MAIN_DUANJU_NAME = "main_duanju_name"
    val MAIN_JUJI_ID = "main_juji_id"
    val MAIN_JUJI_NAME = "main_juji_name"
    val REQ_RESULT = "req_result"
    val COUNTDOWN_TIME = "countdown_time"

    val EVENT_VIDEOENDING_CONTENT_CLICK = "click_videoending_content"
    val EVENT_VIDEOENDING_EXPOSURE = "enter_videoending_page"

    val PAGE_TYPE_VIDEOENDING = "videoending"

    /**
     * The videoending get event is declared apart from its click and enter events but follows the
     * same naming pattern.
     */
    val EVENT_VIDEOENDING_CONTENT_EXPOSURE = "get_videoending_content"
}
