package com.torbedor.base.utils

import com.torbedor.utils.APPUtil

/**
 * 运行环境开关
 */
object Env {
    /**
     * Debug builds only; [reason] tells why the caller asks.
     */
    fun isDebug(reason: String = ""): Boolean = APPUtil.IS_DEBUG

    /**
     * Mock routes ([NetMock]) are only taken in debug builds.
     */
    fun enableMockNet(): Boolean = isDebug("mock net")
}
