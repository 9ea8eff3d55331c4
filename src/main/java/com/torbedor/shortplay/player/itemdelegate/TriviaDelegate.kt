/*
 * Builds a black FrameLayout page with a BlockManager attached under blockManager, holding only
 * PlayNameBlock. Binding puts the VideoModel on that page's manager and then raises
 * "view_holder_bind" for the blocks.
 */
package com.torbedor.shortplay.player.itemdelegate

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.player.block.PlayNameBlock

/** A trivia (preview) clip page of [fragment]'s feed: the video under the drama's name. */
class TriviaDelegate(
    private val fragment: Fragment,
    private val blockManager: BlockManager?,
    private val callback: InitViewCallback,
) : ItemViewDelegate<VideoModel, TriviaDelegate.ViewHolder>() {

    interface InitViewCallback {
        fun onViewInit(itemView: View)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        val page = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
        /**
         * The manager is attached to the page view itself. Binding reaches it again through the
         * same call on itemView.
         */
        BlockManager.of(page, blockManager).apply {
            setFragment(fragment)
            // The name is shown without its arrow.
            addBlock(PlayNameBlock(isNeedArrow = false))
        }
        /**
         * The callback receives the page after its blocks are added and before the holder is
         * returned.
         */
        callback.onViewInit(page)
        return ViewHolder(page)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: VideoModel) {
        val manager = BlockManager.of(holder.itemView, blockManager)
        manager.putData(item)
        // The item is put first, so blocks reacting to the bind flag read the new VideoModel.
        manager.putData("view_holder_bind", true)
    }
}
