package com.torbedor.incentive.redpackage.floatView.coinTask

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AdData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AllVideoTaskData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.GoldTaskData

/**
 * The video tasks' data kept on the device, as JSON in MMKV "video_task". A read hands back the
 * same object while the stored JSON is unchanged, so a flag set on it (goldRewardViewShowing)
 * holds until the next save. Callers read each value both as a property and by its getter.
 */
object VideoTaskKVStorage {
    private const val MMKV_ID = "video_task"
    private const val KEY_GOLD_TASK = "gold_task_data"
    private const val KEY_VIDEO_AGAIN_AD = "video_again_ad_data"
    private const val KEY_GOLD_VIDEO_AD = "gold_video_ad_data"
    private const val KEY_GOLD_AD = "gold_ad_data"
    private const val KEY_ALL_VIDEO_TASK = "all_video_task_data"

    private val gson = Gson()

    /** Key to the JSON last read and the object made from it. */
    private val read = HashMap<String, Pair<String, Any>>()

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> load(key: String, type: Class<T>): T? {
        val json = MMKV.mmkvWithID(MMKV_ID).decodeString(key, null) ?: return null
        read[key]?.let { (text, value) -> if (text == json) return value as T }
        return gson.fromJson(json, type)?.also { read[key] = json to it }
    }

    private fun save(key: String, value: Any?) {
        val mmkv = MMKV.mmkvWithID(MMKV_ID)
        if (value == null) mmkv.edit().remove(key).apply() else mmkv.encode(key, gson.toJson(value))
    }

    /** The stored gold task, or null when none is stored. */
    fun getGoldTaskData(): GoldTaskData? = load(KEY_GOLD_TASK, GoldTaskData::class.java)

    val goldTaskData: GoldTaskData? @JvmName("goldTaskData") get() = getGoldTaskData()

    fun saveGoldTaskData(data: GoldTaskData?) = save(KEY_GOLD_TASK, data)

    /** The video-again reward ad task. */
    fun getVideoAgainAdData(): AdData? = load(KEY_VIDEO_AGAIN_AD, AdData::class.java)

    val videoAgainAdData: AdData? @JvmName("videoAgainAdData") get() = getVideoAgainAdData()

    fun saveVideoAgainAdData(data: AdData?) = save(KEY_VIDEO_AGAIN_AD, data)

    /** The reward ad that doubles a gold egg. */
    fun getGoldVideoAdData(): AdData? = load(KEY_GOLD_VIDEO_AD, AdData::class.java)

    val goldVideoAdData: AdData? @JvmName("goldVideoAdData") get() = getGoldVideoAdData()

    fun saveGoldVideoAdData(data: AdData?) = save(KEY_GOLD_VIDEO_AD, data)

    /** The gold task's ids, for the reward ad a click on the gold float asks for. */
    fun getGoldAdData(): AdData? = load(KEY_GOLD_AD, AdData::class.java)

    fun saveGoldAdData(data: AdData?) = save(KEY_GOLD_AD, data)

    /** The coin circles of the video task. */
    fun getAllVideoTaskData(): AllVideoTaskData? = load(KEY_ALL_VIDEO_TASK, AllVideoTaskData::class.java)

    fun saveAllVideoTaskData(data: AllVideoTaskData?) = save(KEY_ALL_VIDEO_TASK, data)
}
