package com.torbedor.app.shortvideo.provider.account

/** The signed-in user's short profile: when the account was made. */
class UserInfoBean(val createTime: String = "")
