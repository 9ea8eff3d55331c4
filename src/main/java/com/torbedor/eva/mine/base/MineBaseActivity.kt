package com.torbedor.eva.mine.base

import com.torbedor.base.ActivityBase

/** The mine module's screens are the app's base activity: AppCompat, with its view track. */
typealias MineBaseActivity = ActivityBase
