/*
 * Builds each list item in code, with no layout file: a full-size black frame with white
 * description text wrapped at its bottom, and the holder keeps that text view so a bind only sets
 * the item's description.
 */
package com.torbedor.shortplay.player.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.app.vod.scene.data.model.VideoModel

/** A feed video of no known scene (e.g. a promoted one): the video with its description. */
class ShortVideoAdDelegate : ItemViewDelegate<VideoModel, ShortVideoAdDelegate.ViewHolder>() {

    class ViewHolder(itemView: View, val desc: TextView) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        val desc = TextView(context).apply { setTextColor(Color.WHITE) }
        val page = FrameLayout(context).apply {
            // MATCH_PARENT on both sides makes each item fill the whole list, one page per item.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
            addView(desc, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        return ViewHolder(page, desc)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: VideoModel) {
        // A recycled holder gets the new item's text in place of the old one's, and a null
        // description leaves the text empty.
        holder.desc.text = item.desc
    }
}
