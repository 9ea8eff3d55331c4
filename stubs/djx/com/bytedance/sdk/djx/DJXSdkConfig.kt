// Stand-in for the Pangle short-drama SDK's config (com.bytedance.sdk.djx.DJXSdkConfig): the
// builder call the app makes; the stand-in SDK keeps the value but plays nothing.
package com.bytedance.sdk.djx

class DJXSdkConfig private constructor(val disableTTPlayer: Boolean) {
    class Builder {
        private var disableTTPlayer = false
        fun disableTTPlayer(disable: Boolean) = apply { disableTTPlayer = disable }
        fun build() = DJXSdkConfig(disableTTPlayer)
    }
}
