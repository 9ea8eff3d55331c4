/*
 * Tracks one global popup priority in curPos, where -1 means nothing is showing: addCountPos only
 * raises it, canShow admits only a strictly higher value, and removeCurPos resets it to -1. Every
 * change is posted to the LiveDataBus channel CURR_POS.
 */
package com.torbedor.incentive.redpackage.goldegg.videoAgain

import android.util.Log

import com.torbedor.utils.LOG
import com.torbedor.utils.livedatabus.LiveDataBus

object CountDownHelper {

    const val VIDEO_INSERT = 1
    const val NEW_USER_DIALOG = 2
    const val VIDEO_UNLOCK = 3
    const val VIDEO_AGAIN =4
    const val CURR_POS = "CURR_POS"//当前显示的优先级
    var curPos = -1

    fun addCountPos(pos: Int) {
        if (pos > curPos) {
            LOG.I(
                "Z_VIDEO_AGAIN_Z_VIDEO_UNLOCK",
                "全局弹窗4，解锁3，新用户对话框2，中插1，当前显示:$pos"
            )
            curPos = pos
            LiveDataBus.get().with(CURR_POS).value = curPos
        }
    }

    fun canShow(pos: Int): Boolean {
        // The comparison is strict: with curPos at 3, canShow(3) is false and canShow(4) is true.
        return if (pos > curPos) {
            LOG.I("Z_VIDEO_AGAIN_Z_VIDEO_UNLOCK","优先级高，可以显示$pos,大于当前$curPos")
            true
        } else false.also {
            LOG.I("Z_VIDEO_AGAIN_Z_VIDEO_UNLOCK", "优先级低，不可以显示$pos,小于当前$curPos")
        }
    }

    fun removeCurPos() {
        LOG.I("Z_VIDEO_AGAIN_Z_VIDEO_UNLOCK","移除当前:$curPos,${Log.getStackTraceString(Throwable())}")
        curPos = -1
        LiveDataBus.get().with(CURR_POS).value = curPos
    }
}
