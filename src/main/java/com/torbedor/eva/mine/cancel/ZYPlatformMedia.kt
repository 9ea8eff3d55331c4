package com.torbedor.eva.mine.cancel

/** The platform a deregistration went through: the sign-in SDK's platform type. */
typealias ZYPlatformMedia = com.torbedor.tripartite.base.bean.ZYPlatformMedia
