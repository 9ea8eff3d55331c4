package com.torbedor.eva.main.impl.config

import com.torbedor.mmkvstore.KVStorage

/** The user's answers about privacy and the network, kept across starts. */
object UserConfig : KVStorage() {
    private const val STORE = "main_user_config"

    var isPrivacyAgreed: Boolean
        get() = obtainSP(STORE).getBoolean("privacy_agreed", false)
        set(value) = doCommit(obtainEditor(STORE).putBoolean("privacy_agreed", value), true)

    /** The user refused once (the retry dialog may have agreed since). */
    var isPrivacyDisagreed: Boolean
        get() = obtainSP(STORE).getBoolean("privacy_disagreed", false)
        set(value) = doCommit(obtainEditor(STORE).putBoolean("privacy_disagreed", value), true)

    var isNetworkAllowed: Boolean
        get() = obtainSP(STORE).getBoolean("network_allowed", false)
        set(value) = doCommit(obtainEditor(STORE).putBoolean("network_allowed", value), true)
}
