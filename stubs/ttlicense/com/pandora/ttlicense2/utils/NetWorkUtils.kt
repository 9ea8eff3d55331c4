// Stand-in for the TTSDK license module's NetWorkUtils (com.pandora.ttlicense2.utils): answers
// from the device's real connectivity state (ConnectivityManager's active network).
package com.pandora.ttlicense2.utils

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtils {
    @Suppress("DEPRECATION")
    fun isNetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
