package com.torbedor.base

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp

/**
 * The channel under-take pages the server lists in init_config/power_up's "channel_list" (each
 * entry a name, a url and a colour), and whether this install was sent to one of them.
 */
object ChannelInsertHelper {
    private const val TAG = "ChannelInsertHelper"

    /** Set by the hoist code when a delivery sends this install to the under-take page. */
    private const val KEY_TOUFANG_TO_UNDERTAK = "KEY_TOUFANG_TO_UNDERTAK"

    @Volatile
    private var channelList: List<JSONObject> = emptyList()

    /** Keeps the entries of [arr] in place of the earlier list; null keeps an empty one. */
    fun initChannelListInfo(arr: JSONArray?) {
        channelList = arr?.mapNotNull { it as? JSONObject } ?: emptyList()
        log("channel_list: ${channelList.size} channel(s)")
    }

    /**
     * True when a delivery has sent this install to the under-take page and the server lists a
     * channel for it to show.
     */
    fun isInEnterUnderTakePage(): Boolean =
        channelList.isNotEmpty() && SPHelperTemp.getInstance().getBoolean(KEY_TOUFANG_TO_UNDERTAK, false)

    fun log(msg: String) {
        LOG.D(TAG, msg)
    }
}
