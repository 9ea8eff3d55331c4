package com.torbedor.app.vod.scene.api

/**
 * One item of a vertical feed: a video, an ad or a guidance page. [uuid] tells items apart.
 */
interface VodItem {
    val uuid: String
}
