/*
 * Adds a played duration to the latest history record for a collection and saves it, doing nothing
 * if insOrNull returns null or no record exists.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.base.router.IMine

internal suspend fun AbsFeedViewModel.updatePlayDurationToHistory(playId: String, duration: Long) {
    val history = IMine.insOrNull()?.getLatestPlayedVideosOfCollection(playId)
    if (history != null) {
        history.watchDuration = history.watchDuration + duration
        IMine.insOrNull()?.updateHistory(history)
    }
}
