package com.torbedor.shortplay.collect

/** The home tab (the collect plug-in). */
object CollectPluginInfo {
    /** The top tab the home tab starts on: its first, the recommend feed. */
    const val initIndex = 0
}
