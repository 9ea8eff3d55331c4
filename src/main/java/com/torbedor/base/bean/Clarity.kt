/*
 * Holds one clarity level's two stream URLs and picks which a phone should play, preferring
 * play_url_265 when the device reports H.265 hardware support. urlForPhoneDef skips the is_show
 * check that urlForPhone applies.
 */
package com.torbedor.base.bean

import com.ss.ttvideoengine.InfoWrapper
import java.io.Serializable

data class Clarity(
    var play_url: String? = null,
    var play_url_265: String? = null,
    val is_show: Boolean? = null,
) : Serializable {

    // 手机端硬件是否支持256的判定
    fun enable256(): Boolean {
        // Any result above zero is treated as support.
        return InfoWrapper.geth265HardwareEnable() > 0
    }

    // 设备支持宽线上端设置的情况下，选择在手机上下的链接是否可用
    fun urlEnableForPhone(): Boolean {
        // 线上接口是否配置了可用码率
        // 可用 && play_url
        // 手机端支持256 && play_url_265
        if (is_show != true) {
            // A null is_show fails like false.
            return false
        }

        // 手机端不支持256 && play_url
        if (!enable256() && play_url.isNullOrEmpty()) {
            // Without support only play_url is playable, so an empty play_url fails even if
            // play_url_265 is set.
            return false
        }

        // 有链接
        if (play_url.isNullOrEmpty() && play_url_265.isNullOrEmpty()) {
            // With support, either URL suffices.
            return false
        }

        return true
    }

    /**
     * 可用的情况下，选择在手机上展示的那个链接
     * 线上接口是否配置了可用码率
     * 手机端支持256 && play_url_265
     * 手机端不支持256 && play_url
     */
    fun urlForPhone(enable256: Boolean = enable256()): String? {

        // 线上接口是否配置了可用码率
        if (is_show != true) {
            return null
        }

        val pUrl = play_url
        val p265Url = play_url_265
        // 手机端支持256 && play_url_265
        if (enable256 && !p265Url.isNullOrEmpty()) {
            // Example: with support true, an empty play_url_265 and play_url "a", this branch is
            // skipped and "a" is returned.
            return p265Url
        }

        // 手机端不支持256 && play_url
        if (!pUrl.isNullOrEmpty()) {
            return pUrl
        }

        return null
    }

    /**
     * 不判断是否可用，直接根据手机支持情况返回
     */
    fun urlForPhoneDef(enable256: Boolean = enable256()): String? {
        val pUrl = play_url
        val p265Url = play_url_265
        // 手机端支持256 && play_url_265
        if (enable256 && !p265Url.isNullOrEmpty()) {
            return p265Url
        }

        // 手机端不支持256 && play_url
        if (!pUrl.isNullOrEmpty()) {
            return pUrl
        }

        return null
    }

}
