/*
 * Plain holders of a possibly null status flag and a possibly null count.
 */
package com.torbedor.app.vod.scene.data.model

/** 追剧状态与人数 */
class Collect {
    var status: Boolean? = null
    var count: Int? = null
}

/** 点赞状态与人数 */
class Favor {
    var status: Boolean? = null
    var count: Int? = null
}
