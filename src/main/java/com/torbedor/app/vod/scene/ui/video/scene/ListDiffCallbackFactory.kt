/*
 * Supplies the default DiffUtil callback the page view uses when its item list changes. Two items
 * are the same if they are the same object or are VodItems with equal uuids. Their contents are
 * unchanged when equals holds, which for a VideoModel that does not override equals means the same
 * object.
 */
package com.torbedor.app.vod.scene.ui.video.scene

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel

/** The page view's diff unless one is set: items are the same by uuid, unchanged when equal. */
object ListDiffCallbackFactory : PlayerListDiffCallback.Factory {
    override fun build(context: Context, oldModelList: List<VideoModel>?, newModelList: List<VideoModel>): DiffUtil.Callback =
        DefDiffCallback(oldModelList, newModelList)

    open class DefDiffCallback(val oldList: List<Any>?, val newList: List<Any>?) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList?.size ?: 0

        override fun getNewListSize() = newList?.size ?: 0

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A null list reports size 0, so DiffUtil asks for no positions in it, and these
            // non-null assertions run only on lists that exist.
            val old = oldList!![oldItemPosition]
            val new = newList!![newItemPosition]
            return old === new || old is VodItem && new is VodItem && old.uuid == new.uuid
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldList!![oldItemPosition] == newList!![newItemPosition]
    }
}
