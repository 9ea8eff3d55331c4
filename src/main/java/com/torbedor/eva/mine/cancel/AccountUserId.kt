package com.torbedor.eva.mine.cancel

import com.torbedor.eva.mine.MineProvider

/** The account's user id. */
object AccountUserId {
    @JvmStatic
    fun get(): String = MineProvider.getString(MineProvider.MINE_UID)
}
