package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.data

/** How the episode selection dialog shows the episodes of a [viewModelClass] view model. */
data class SelectionUIOptions(val viewModelClass: Class<*>, val fullScreen: Boolean, val cancelable: Boolean)
