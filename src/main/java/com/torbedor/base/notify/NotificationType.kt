package com.torbedor.base.notify

/** The app's notifications: the id each is posted under and the channel it goes to. */
enum class NotificationType(val notifyId: Int, val channelId: String, val channelName: String) {
    APP_UPDATE(1101, "app_update_channel", "应用更新")
}
