/*
 * Reads two JSON rule strings from remote config through AppConfigManager and turns them into
 * flags: whether this install counts as in reviewing for its channel, and two half-screen welfare
 * switches. The reviewing check combines the stored KEY_TOUFANG_SOURCE preference, a per-channel
 * minimum version looked up by URL param p2, the version in p3, and a hard-coded p2 list used when
 * no channel rule exists. The constructor snapshots that result so that mayBeRefreshReviewing can
 * detect a later change, such as after a config sync. Parse failures fall back to false.
 */
package com.torbedor.eva.config.impl

import com.torbedor.app.net.api.http
import com.torbedor.app.tech.config.AppConfigManager
import com.torbedor.eva.config.impl.ConfigConst.CHANNEL_CONFIG
import com.torbedor.eva.config.impl.ConfigConst.OPEN_HALF_SCREEN_CONFIG
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import org.json.JSONObject

class ChannelConfigManager {
    /**
     * Sentinel for a rule that exists but gives no usable version, such as a missing p2 key or bad
     * JSON; isInReviewing treats it as not reviewing.
     */
    private val defaultParseVersion = -1L
    private var localIsInReviewing = false

    init {
        // Taken once and never reassigned, so every later mayBeRefreshReviewing call whose result
        // differs from this snapshot runs its block again.
        localIsInReviewing = isInReviewing()
    }

    private fun isToufangUser(): Boolean {
        return isToufangUser
    }

    companion object {
        val isToufangUser: Boolean
            get() {
                val toufangSource =
                    SPHelperTemp.getInstance().getString("KEY_TOUFANG_SOURCE", null)
                // Any non-empty stored value counts; null or an empty string means false.
                return !toufangSource.isNullOrEmpty()
            }
    }

    /**
     * Returns null only when CHANNEL_CONFIG is empty. For example, with rule {"339100":120} and p2
     * 339100 it returns 120, and with any other p2 it returns -1.
     */
    fun getConfigMinVersionByChannel(): Long? {
        val mMarketRule = AppConfigManager.getConfigString(CHANNEL_CONFIG, "")
        if (mMarketRule.isEmpty()) {
            return null
        }
        try {
            val mRuleObj = JSONObject(mMarketRule)
            return mRuleObj.optLong(http().getUrlParam("p2"), defaultParseVersion)
        } catch (ee: Exception) {

        }
        return defaultParseVersion
    }

    fun getDefaultShowHalfWelfare(): Boolean {
        val openHalfConfig = AppConfigManager.getConfigString(OPEN_HALF_SCREEN_CONFIG, "")
        if (openHalfConfig.isEmpty()) {
            return false
        }
        try {
            val openHalfConfigRuleObj = JSONObject(openHalfConfig)
            val default = openHalfConfigRuleObj.optString("default", "full")
            // A missing "default" key falls back to "full", which gives false.
            return default.equals("half")
        } catch (ee: Exception) {

        }
        return false
    }

    fun getShowHalfWelfareAB(): Boolean {
        val openHalfConfig = AppConfigManager.getConfigString(OPEN_HALF_SCREEN_CONFIG, "")
        LOG.D("startToH5", "getShowHalfWelfareAB $openHalfConfig")
        if (openHalfConfig.isEmpty()) {
            return false
        }
        try {
            val openHalfConfigRuleObj = JSONObject(openHalfConfig)
            val ab = openHalfConfigRuleObj.optString("ab", "off")
            return ab.equals("on")
        } catch (ee: Exception) {

        }
        return false
    }


    fun isHuawei(): Boolean {
        val p2 = http().getUrlParam("p2")
        //华为直接审核中 硬编码
        return if (p2 == "339100" ||
            p2 == "339004" ||
            p2 == "339006" ||
            p2 == "703036" ||
            p2 == "703007" ||
            p2 == "703008"
        ) {
            true
        } else false
    }

    public fun isInReviewing(): Boolean {
        try {
            if (isToufangUser()) {//投放，都不进审核服
                return false
            }
            // Null means no channel rule at all, so only the hard-coded p2 list decides.
            val mMinVersion = getConfigMinVersionByChannel() ?: return isHuawei()
            if (mMinVersion == defaultParseVersion) {
                return false
            }
            // With a minimum of 120, p3 "121" gives true and "119" gives false; a non-numeric p3
            // throws and the catch returns false.
            val mVersionN = http().getUrlParam("p3")?.toLong()
            return mVersionN != null && mVersionN >= mMinVersion
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 审核状态是否变更
     */
    public fun mayBeRefreshReviewing(block: () -> Unit = {}) {
        // Exceptions from the block are swallowed.
        if (localIsInReviewing != isInReviewing()) {
            try {
                block.invoke()
            } catch (e: Exception) {

            }
        }
    }

}
