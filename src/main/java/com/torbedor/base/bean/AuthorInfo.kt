/*
 * Holds an author's profile fields; every parameter has a default, so any subset can be supplied.
 */
package com.torbedor.base.bean

data class AuthorInfo(
    val author_code: String = "",
    val author_name: String = "",
    val author_avatar: String = "",
    val category_name: String = "",
    val follower_num: Int = 0,
    val create_time: String = "",
    val update_time: String = "",
    val socialize_info: SocializeInfo? = null,
    val cp_id: Int = 0,
)
