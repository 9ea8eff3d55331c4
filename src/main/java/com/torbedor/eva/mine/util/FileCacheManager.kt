package com.torbedor.eva.mine.util

import android.content.Context
import java.io.File
import java.util.Locale

/** The app's cache: its internal and external cache folders. */
object FileCacheManager {

    /** Bytes in the cache folders. */
    fun getTotalCacheSize(ctx: Context): Long = cacheDirs(ctx).sumOf { size(it) }

    /** [getTotalCacheSize] for display: "0B", "512B", "1.50KB", "2.00MB", "1.20GB". */
    fun getTotalCacheSizeString(ctx: Context): String {
        var size = getTotalCacheSize(ctx).toDouble()
        val units = arrayOf("B", "KB", "MB", "GB")
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "${size.toLong()}B" else String.format(Locale.US, "%.2f%s", size, units[unit])
    }

    /** Deletes everything inside the cache folders; the folders stay. Blocking: call it off the main thread. */
    fun clearAllCache(ctx: Context) {
        cacheDirs(ctx).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(ctx: Context): List<File> = listOfNotNull(ctx.cacheDir, ctx.externalCacheDir)

    private fun size(file: File): Long = file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}
