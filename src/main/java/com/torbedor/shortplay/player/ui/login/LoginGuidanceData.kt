/*
 * Item type for the login guidance page; each instance, copies included, gets a fresh random uuid.
 */
package com.torbedor.shortplay.player.ui.login

import com.torbedor.app.vod.scene.api.VodItem
import java.util.UUID

/**
 * 登录引导页数据实体类
 */
data class LoginGuidanceData(
    val placeholder: String = ""
) : VodItem {
    override val uuid: String = UUID.randomUUID().toString()
}
