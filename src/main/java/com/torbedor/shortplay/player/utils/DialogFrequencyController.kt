package com.torbedor.shortplay.player.utils

import com.torbedor.base.utils.DailyCountUtil

/** The player's collect guide and exit recommendation each show at most once a day. */
object DialogFrequencyController {
    private const val KEY_COLLECT_GUIDE = "dialog_collect_guide"
    private const val KEY_EXIT_RECOMMEND = "dialog_exit_recommend"

    fun canShowCollectGuideDialog(): Boolean = DailyCountUtil.get(KEY_COLLECT_GUIDE) < 1

    fun markCollectGuideDialogShown() = DailyCountUtil.increment(KEY_COLLECT_GUIDE)

    fun canShowExitRecommendDialog(): Boolean = DailyCountUtil.get(KEY_EXIT_RECOMMEND) < 1

    fun markExitRecommendDialogShown() = DailyCountUtil.increment(KEY_EXIT_RECOMMEND)
}
