/*
 * Holds bubble and guide Int settings, a bubble_type, and separate guide titles for the login and
 * un_login cases.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.bean

data class WelfareTab(
    val show_bubble: Int = 0,
    val bubble_time: Int = 0,
    val show_guide: Int = 0,
    val guide_time: Int = 0,
    val login_guide_title: String = "",
    val un_login_guide_title: String = "",
    val bubble_type: String = ""
)
