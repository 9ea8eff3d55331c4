/*
 * Drives NetworkChangeReceiver under Robolectric. Each change sets the shadow
 * ConnectivityManager's active network, broadcasts CONNECTIVITY_ACTION and runs the main looper,
 * so the receiver handles the broadcast before the next step. The test expects LTE to map to 4G,
 * Wi-Fi to Wi-Fi, UMTS to other and no network to disconnected, with nothing delivered after
 * unregistering. The file-wide suppression covers the deprecated NetworkInfo and connectivity
 * broadcast APIs.
 */
@file:Suppress("DEPRECATION")

package com.torbedor.app.base.net

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import com.torbedor.app.base.net.NetworkChangeReceiver.NetworkStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun change(info: NetworkInfo?) {
        shadowOf(cm).setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Without idling, the broadcast would still be queued when the next change replaces the
        // active network, so the receiver could read a later state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connected(type: Int, subtype: Int) = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED
    )

    @Test
    fun eachBroadcastReachesTheListenerWithTheStateReadFromConnectivityManager() {
        val seen = mutableListOf<NetworkStatus?>()
        val receiver = NetworkChangeReceiver(app, object : NetworkChangeReceiver.NetworkChangeListener {
            override fun onNetworkChange(networkStatus: NetworkStatus?) {
                seen += networkStatus
            }
        })
        receiver.registerNetworkChangeBroadcast()

        change(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
        change(connected(ConnectivityManager.TYPE_WIFI, 0))
        change(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS))
        change(null)
        receiver.unRegisterNetworkChangeBroadcast()
        // This broadcast comes after unregistering, so it must not reach the listener and seen
        // stays at four entries.
        change(connected(ConnectivityManager.TYPE_WIFI, 0))

        assertEquals(
            listOf(NetworkStatus.CONNECTED_4G, NetworkStatus.CONNECTED_WIFI, NetworkStatus.CONNECTED_OTHER, NetworkStatus.DISCONNECTED),
            seen
        )
    }
}
