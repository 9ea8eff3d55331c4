package com.torbedor.base.bean

import com.torbedor.app.account.api.IAccount
import com.torbedor.base.utils.JsonUtil
import com.torbedor.mmkvstore.KVStorage

// The account's store (app.account.Account keeps the user there) and the privilege's key in it.
private const val STORE = "plugin_mine_config"
private const val KEY_PRIVILEGE = "mine_privilege_info"

/** The privilege last stored with [updatePrivilegeInfo], or null when there is none. */
fun IAccount.getPrivilegeInfo(): PrivilegeInfo? {
    val json = KVStorage.obtainSP(STORE).getString(KEY_PRIVILEGE, null) ?: return null
    return runCatching { JsonUtil.gson.fromJson(json, PrivilegeInfo::class.java) }.getOrNull()
}

/** `getPrivilegeInfo(account())`, the call form of the extension above. */
@JvmName("getPrivilegeInfoOf")
fun getPrivilegeInfo(account: IAccount): PrivilegeInfo? = account.getPrivilegeInfo()

fun IAccount.updatePrivilegeInfo(info: PrivilegeInfo) {
    KVStorage.doCommit(KVStorage.obtainEditor(STORE).putString(KEY_PRIVILEGE, JsonUtil.gson.toJson(info)), false)
}
