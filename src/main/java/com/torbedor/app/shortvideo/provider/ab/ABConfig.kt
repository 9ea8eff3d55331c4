package com.torbedor.app.shortvideo.provider.ab

import com.torbedor.app.host.api.host
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.eva.main.api.IABConfigProvider
import com.torbedor.eva.main.api.IABConfigProvider.Companion as AB
import com.torbedor.mmkvstore.KVStorage
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The A/B experiments (IABConfigProvider at /main/main/ab/): the server gives this visitor's group
 * for each experiment key and id ("control", "exp-1", "exp-2" ...), kept until [clearData]. An
 * "exp-" group turns an experiment on; where the groups differ, "exp-2" goes further than "exp-1".
 * The formal build asks for the release keys, any other for the sandbox ones.
 */
object ABConfig : KVStorage(), IABConfigProvider {
    private const val TAG = "ABConfig"
    private const val STORE = "ab_config"
    const val PATH_AB_CONFIG = "/video/client/ab/config"

    private val formal: Boolean get() = host().getDG() == 3

    /** Fetches the groups off the main thread; a failed fetch keeps the ones there are. */
    fun fetchABConfig() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val text = httpGeneric<String>(http().getHostPath() + PATH_AB_CONFIG) {
                    params = mapOf(
                        "ab_keys" to if (formal) AB.getABKey() else AB.getABKeySandBox(),
                        "ab_ids" to if (formal) AB.getABId() else AB.getABIdSandBox()
                    )
                }
                val groups = JSONObject(GenericResult(text, String::class.java).getOrThrow() ?: "{}")
                val editor = obtainEditor(STORE)
                groups.keys().forEach { editor.putString(it, groups.optString(it)) }
                doCommit(editor, true)
            } catch (e: Exception) {
                LOG.E(TAG, "fetchABConfig: $e")
            }
        }
    }

    fun clearData() {
        doCommit(obtainEditor(STORE).clear(), true)
    }

    override fun getABValue(key: String): String? = obtainSP(STORE).getString(key, null)

    private fun group(release: String, sandbox: String): String? = getABValue(if (formal) release else sandbox)

    private fun isOn(release: String, sandbox: String): Boolean = group(release, sandbox)?.startsWith("exp-") == true

    override fun isChannelFirst(): Boolean = group(AB.CHANNEL, AB.CHANNEL_SANDBOX) == "exp-1"

    override fun isChannelSecond(): Boolean = group(AB.CHANNEL, AB.CHANNEL_SANDBOX) == "exp-2"

    override fun isChannelThird(): Boolean = group(AB.CHANNEL, AB.CHANNEL_SANDBOX) == "exp-3"

    override fun isFeedBackExp(): Boolean = isOn(AB.FEEDBACK, AB.FEEDBACK_SANDBOX)

    override fun isSupportWordHighLighting(): Boolean = isOn(AB.WORD_HIGHLIGHTING, AB.WORD_HIGHLIGHTING_SANDBOX)

    /** The sandbox list has no half-login key, so there the dialog never shows. */
    override fun isForbidCloseHalfLoginDialog(): Boolean = formal && getABValue(AB.HALF_LOGIN_DIALOG) == "exp-2"

    override fun isShowHalfLoginDialog(): Boolean = formal && isOn(AB.HALF_LOGIN_DIALOG, AB.HALF_LOGIN_DIALOG)

    override fun isHoistInsertToRecommend(): Boolean = isOn(AB.HOIST_INSERT_RECOMMEND, AB.HOIST_INSERT_RECOMMEND_SANDBOX)

    override fun isShowHalfWelfare(): Boolean = isOn(AB.HALF_WELFARE, AB.HALF_WELFARE_SANDBOX)

    /** The "video_pop" id: "exp-1" allows the first two pops, "exp-2" the third and fourth as well. */
    override fun isCanShowPopFirstAndSecond(): Boolean = isOn(AB.POP, AB.POP_SANDBOX)

    override fun isCanShowPopThirdAndFourth(): Boolean = group(AB.POP, AB.POP_SANDBOX) == "exp-2"

    /** No experiment key asks for it, so the old search stays. */
    override fun isSearchNewVersion(): Boolean = false

    override fun isFeedDialogOpt(): Boolean = isOn(AB.FEED_DIALOG_OPT, AB.FEED_DIALOG_OPT_SANDBOX)

    override fun isJumpToCollectPlayerExperiment(): Boolean =
        isOn(AB.JUMP_TO_COLLECT_PLAYER, AB.JUMP_TO_COLLECT_PLAYER_SANDBOX)
}
