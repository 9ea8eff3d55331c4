/*
 * Shows a row of square dots, one per ad, each colored by whether that ad was watched. The flags
 * come from newData and can be swapped through setData, and each item is a plain View sized in
 * code.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.openRedEnve

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** One dot per ad of the red envelope, the watched ones filled. */
class OpenRedEnveAdapter(adCount: Int, doneCount: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: List<Boolean> = newData(adCount, doneCount)

    /**
     * Only replaces the list, so the caller has to notify the adapter for the dots to redraw.
     */
    fun setData(data: List<Boolean>) {
        this.data = data
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 12 dp in px, e.g. 36 at density 3, with a gap after each dot of half that.
        val size = (parent.resources.displayMetrics.density * 12).toInt()
        val dot = View(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { marginEnd = size / 2 }
        }
        return object : RecyclerView.ViewHolder(dot) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.setBackgroundColor(if (data[position]) DONE_COLOR else LEFT_COLOR)
    }

    companion object {
        private const val DONE_COLOR = 0xFFFF3B30.toInt()
        private const val LEFT_COLOR = 0xFFFFD6D3.toInt()

        /** [adCount] dots, the first [doneCount] watched. */
        fun newData(adCount: Int, doneCount: Int): List<Boolean> = List(adCount) { it < doneCount }
    }
}
