package com.torbedor.app.vod.scene

import com.torbedor.utils.livedatabus.LiveDataBus

/**
 * The video SDK's start. The player needs nothing set up beforehand, so it is ready once this has
 * run: it posts the sticky `init_voc_sdk` (true) that the feed pages wait for.
 */
object VodSdk {
    private const val KEY_INIT = "init_voc_sdk"

    fun init() {
        val ready = LiveDataBus.get().with(KEY_INIT, Boolean::class.java)
        if (ready.value != true) ready.postValue(true)
    }
}
