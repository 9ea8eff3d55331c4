package com.torbedor.shortplay.sls

import com.torbedor.utils.LOG

/** A failed unlock payment, for the tech log. */
class PlayRechargeErrorTech(private val code: String, private val msg: String) {
    fun report() = LOG.E(TAG, "recharge error code=$code msg=$msg")

    private companion object {
        const val TAG = "play_tech"
    }
}
