package u8

import com.torbedor.eva.mine.MineProvider

/** The account's user id. */
object d {
    @JvmStatic
    fun a(): String = MineProvider.getString(MineProvider.MINE_UID)
}
