/*
 * Remote config keys under which ChannelConfigManager reads its JSON rules.
 */
package com.torbedor.eva.config.impl

object ConfigConst {
    const val CHANNEL_CONFIG = "match_market_check_rule"
    const val OPEN_HALF_SCREEN_CONFIG = "open_half_screen"
}
