package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection

import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version.ShortVideoSelectionDialogFrag

/** The episode selection dialog's earlier name. */
typealias ShortVideoSelectionDialogFragment = ShortVideoSelectionDialogFrag
