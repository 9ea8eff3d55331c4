package com.torbedor.eva.mine.entity

/**
 * The server's update record (GET /usercenter/upgrade/popup_info): the newest build, how often its
 * dialog may show ([max_pop_limit] a day, on the days of [pop_cycle], e.g. "1,3": the first and the
 * third day counted from the first show) and where to get it.
 */
data class SoftUpdateBean(
    val version_code: Int = 0,
    /** A forced update: its dialog can't be closed and skips the frequency rules. */
    val force: Boolean = false,
    val max_pop_limit: Int = 0,
    val pop_cycle: String = "",
    val updateContent: String? = null,
    /** 2: the build is in the app stores, so the dialog offers the store too. */
    val app_store_ready: Int = 0,
    val update_url: String = "",
    val file_name: String = "",
)
