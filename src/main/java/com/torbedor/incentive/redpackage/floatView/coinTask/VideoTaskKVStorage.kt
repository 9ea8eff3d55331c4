package com.torbedor.incentive.redpackage.floatView.coinTask

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldTaskData

/**
 * The video tasks' data kept on the device, as JSON in MMKV "video_task".
 */
object VideoTaskKVStorage {
    private const val MMKV_ID = "video_task"
    private const val KEY_GOLD_TASK = "gold_task_data"

    /** The stored gold task, or null when none is stored. */
    fun getGoldTaskData(): GoldTaskData? {
        val json = MMKV.mmkvWithID(MMKV_ID).decodeString(KEY_GOLD_TASK, null) ?: return null
        return Gson().fromJson(json, GoldTaskData::class.java)
    }
}
