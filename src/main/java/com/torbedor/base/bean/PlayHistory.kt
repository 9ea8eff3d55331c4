package com.torbedor.base.bean

/** The play history of one drama: how long the user has watched it, ms. */
class PlayHistory(val playId: String, var watchDuration: Long = 0)
