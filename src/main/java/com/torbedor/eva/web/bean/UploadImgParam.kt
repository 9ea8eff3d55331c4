package com.torbedor.eva.web.bean

/** An image a page asks to upload: its file path and the address to send it to. */
class UploadImgParam(var path: String? = null, var url: String? = null)
