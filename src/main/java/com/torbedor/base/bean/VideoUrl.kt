package com.torbedor.base.bean

/** The server's answer to a play-url request. */
class VideoUrl(var url: String? = null)
