/*
 * Shows each WishListBean as a plain TextView row holding its shortPlayName, built in code without
 * a layout file. Taps go to OnItemClickListener.
 */
package com.torbedor.shortplay.player.adapter

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.shortplay.player.bean.WishListBean
import com.torbedor.utils.extension.dpToPx

/** The wish list's dramas, one row each; a tapped row goes to [listener]. */
class WishListAdapter(private val list: List<WishListBean>, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: WishListBean)
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 12 dp of vertical padding, converted to px once for each row created.
        val padding = 12.dpToPx().toInt()
        val row = TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, padding, 0, padding)
            textSize = 15f
            setTextColor(Color.BLACK)
        }
        // The holder keeps nothing but the row, so binding casts itemView back to TextView.
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        (holder.itemView as TextView).text = item.shortPlayName
        // The position is read when the tap happens, so it reflects any moves since binding. The
        // item is the one bound to this row.
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition, item) }
    }
}
