package com.torbedor.shortplay

/** The sound of the middle-feed ads; its tag marks their log lines. */
class AdAudioManager {
    val TAG = "AdAudioManager"
}
