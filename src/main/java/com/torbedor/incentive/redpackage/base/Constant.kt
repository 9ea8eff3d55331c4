/*
 * Holds shared constants: an agreement-type enum, storage key names, and the daily count limit and
 * ratio for showing the half-login view.
 */
package com.torbedor.incentive.redpackage.base

object Constant {

    enum class AgreementType {
        USER_AGREEMENT, PRIVACY_AGREEMENT
    }

    const val KEY_HALF_LOGIN_SHOW_COUNT = "key_half_login_show_count"

    //半登展示一天展示几次
    const val HALF_LOGIN_DAY_CAN_SHOW_COUNT = 2

    //半登展示比例
    const val HALF_LOGIN_RATIO = 0.58f;

    //挽留弹窗展示标识
    const val KEY_HAS_SHOW_DETAIN = "hasShowDetain"

    //MMKV持久化存储配置名
    const val MMKV_CONFIG_NAME_H5 = "mmkv_config_name_h5"

}
