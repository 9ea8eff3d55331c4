package com.torbedor.utils

object PATH {
    /** App folder created under [SDCARD.getAndroidFile]. */
    const val FOLDER_NAME = "ShortVideo"
}
