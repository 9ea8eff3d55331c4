// Stand-in for ByteDance's HumeSDK (com.bytedance.hume.readapk.HumeSDK), which reads the channel
// written into the APK's signing block. There is no such APK here, so the channel is "".
package com.bytedance.hume.readapk

import android.content.Context

object HumeSDK {
    fun getChannel(context: Context): String = ""
}
