/*
 * Wraps the launch-time update check as a no-argument function that reruns
 * SoftUpdate.checkUpdateOnLaunchWithCallback with the stored tracker and completion.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.track.ITrackable

/**
 * 重新执行启动时的更新检查。
 */
private class CheckUpdateOnLaunchCallback(
    private val viewTrack: ITrackable,
    private val onComplete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        SoftUpdate.checkUpdateOnLaunchWithCallback(viewTrack, onComplete)
    }
}
