package com.torbedor.app.vod.scene.ui.video.scene

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.torbedor.app.vod.scene.data.model.VideoModel

/** How a page view tells what changed between two lists of its items. */
object PlayerListDiffCallback {
    interface Factory {
        fun build(context: Context, oldModelList: List<VideoModel>?, newModelList: List<VideoModel>): DiffUtil.Callback
    }
}
