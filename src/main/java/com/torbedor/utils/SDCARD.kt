package com.torbedor.utils

import android.content.Context
import java.io.File

object SDCARD {
    /** The app's external files dir, or its internal files dir when no external storage is mounted. */
    @JvmStatic
    fun getAndroidFile(ctx: Context): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir
}
