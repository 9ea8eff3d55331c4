package com.torbedor.app.base.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Watches connectivity changes: on each one it reads the active network from ConnectivityManager
 * and tells the listener.
 */
@Suppress("DEPRECATION")
class NetworkChangeReceiver(
    private val context: Context,
    private val listener: NetworkChangeListener
) : BroadcastReceiver() {

    enum class NetworkStatus {
        DISCONNECTED,
        CONNECTED_WIFI,
        /** Mobile data over LTE. */
        CONNECTED_4G,
        /** Any other connection: 2G/3G/5G mobile data, ethernet, ... */
        CONNECTED_OTHER
    }

    interface NetworkChangeListener {
        fun onNetworkChange(networkStatus: NetworkStatus?)
    }

    private var registered = false

    /** Registering twice is ignored. */
    fun registerNetworkChangeBroadcast() {
        if (registered) return
        // CONNECTIVITY_ACTION is a protected broadcast: only the system sends it.
        ContextCompat.registerReceiver(
            context, this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
        registered = true
    }

    /** Does nothing when not registered. */
    fun unRegisterNetworkChangeBroadcast() {
        if (!registered) return
        context.unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener.onNetworkChange(currentStatus(context))
    }

    private fun currentStatus(context: Context): NetworkStatus {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> NetworkStatus.DISCONNECTED
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkStatus.CONNECTED_WIFI
            info.type == ConnectivityManager.TYPE_MOBILE && info.subtype == TelephonyManager.NETWORK_TYPE_LTE ->
                NetworkStatus.CONNECTED_4G
            else -> NetworkStatus.CONNECTED_OTHER
        }
    }
}
