package com.torbedor.web.business.pop

import android.app.AlertDialog
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.DATE
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.bean.Strategy

/**
 * The recommend-play popup that comes after the launch popups. What it offers comes from the
 * power-up configuration's resource strategy, which ThirdWebUtil sets: a drama, shown at most
 * [Strategy.pop_times] times a day. Until a strategy is set there is nothing to recommend.
 */
object RecommendPlayPopManager {
    private const val KEY_DAY = "recommend_play_pop_day"
    private const val KEY_COUNT = "recommend_play_pop_count"

    private var strategy: Strategy? = null

    fun setStrategy(strategy: Strategy?) {
        this.strategy = strategy
    }

    /**
     * Shows the popup on the top activity when the strategy names a drama and today's showings
     * are below its pop_times; its button opens the drama's player.
     */
    fun tryShowPop() {
        val playId = strategy?.play_id?.takeIf { it.isNotEmpty() } ?: return
        val sp = SPHelperTemp.getInstance()
        val today = DATE.getFixedDayBegin()
        val shown = if (sp.getLong(KEY_DAY, 0) == today) sp.getInt(KEY_COUNT, 0) else 0
        if (shown >= (strategy?.pop_times ?: 0)) return
        val activity = ActivityStack.getInstance().topActivity?.takeUnless { it.isFinishing } ?: return
        sp.setLong(KEY_DAY, today)
        sp.setInt(KEY_COUNT, shown + 1)
        AlertDialog.Builder(activity)
            .setMessage("为你推荐一部好剧")
            .setPositiveButton("去观看") { _, _ -> IPlayerProvider.insOrNull()?.goEpisodesPlay(1, playId) }
            .setNegativeButton("关闭", null)
            .show()
    }
}
