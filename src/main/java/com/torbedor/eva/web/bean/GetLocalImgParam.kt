package com.torbedor.eva.web.bean

/** The local image a page asks for: its file path. */
class GetLocalImgParam(var path: String? = null)
