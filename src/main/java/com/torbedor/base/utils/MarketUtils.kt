/*
 * Opens an app store page for this app. jumpToMarket asks getMarketUri for a market: URI, which it
 * gets only when the lowercased channel id contains a key of marketPackages. When there is no
 * match, or starting that intent throws, it opens a fixed web download page for the package name
 * instead. The matched store package is not put into the URI, so the system picks which installed
 * app handles it.
 */
package com.torbedor.base.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torbedor.app.host.api.host
import com.torbedor.utils.APPUtil

object MarketUtils {
    private val marketPackages = mapOf(
        "475661" to "com.huawei.appmarket",      // 华为应用商店
        "703624" to "com.hihonor.appmarket",  // 荣耀应用商店
        "703627" to "com.xiaomi.market",         // 小米应用商店
        "703622" to "com.oppo.market",           // OPPO应用商店
        "703621" to "com.vivo.appstore",         // vivo应用商店
        "703625" to "com.tencent.android.qqdownloader", // 应用宝
        "703630" to "com.huawei.appmarket",   // 华为else分支
        "703630" to "com.hihonor.appmarket",  // 荣耀else分支
        "703630" to "com.xiaomi.market",      // 小米else分支
        "703630" to "com.oppo.market",        // OPPO else分支
        "703630" to "om.vivo.appstore"        // vivo else分支
    )

    /** The app-store packages known here, each once. */
    fun knownMarketPackages(): MutableList<String> = marketPackages.values.distinct().toMutableList()

    private fun getMarketUri(context: Context): Uri? {
        val pkgName = APPUtil.APPLICATION_ID
        val cid = host().channelId.lowercase()
        // Keys are checked in map order, and the first key found anywhere in the channel id wins.
        val selectedMarket = marketPackages.entries.firstOrNull { cid.contains(it.key) }
        return if (selectedMarket?.value != null) {
            Uri.parse("market://details?id=${pkgName}&packagename=${pkgName}&channelId=$cid")
        } else {
            null
        }
    }

    private fun jumpToGenericMarket(context: Context) {
        val pkgName = APPUtil.APPLICATION_ID
        val uri = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=$pkgName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun jumpToMarket(context: Context) {
        val uri = getMarketUri(context)
        if (uri != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                jumpToGenericMarket(context)
            }
        } else {
            jumpToGenericMarket(context)
        }
    }
}
