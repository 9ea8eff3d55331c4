package com.torbedor.base.utils

import com.torbedor.utils.LOG

/** Logs of single features, each under its own tag. */
object FeatureLog {
    object MiniWin {
        private const val TAG = "MiniWin"
        fun logD(msg: String) = LOG.D(TAG, msg)
        fun logI(msg: String) = LOG.I(TAG, msg)
    }

    object Optimization306 {
        private const val TAG = "Optimization306"
        fun logD(msg: String) = LOG.D(TAG, msg)
    }

    object VideoQuality {
        private const val TAG = "VideoQuality"

        /** A state worth following up, kept apart from the errors. */
        fun techTrace(msg: String) = LOG.W("$TAG.techTrace", msg)
        fun logE(msg: String) = LOG.E(TAG, msg)
    }

    object TheaterReserve {
        private const val TAG = "TheaterReserve"
        fun logE(msg: String) = LOG.E(TAG, msg)
    }
}
