/*
 * Shows one flat list of drama rows from the parent fragment's TheaterContentFragVM, so it must be
 * a child of a fragment that owns that view model. Each theaterList update flattens the sections
 * enabled for typeAry into one list, drops null dramas and redraws every row. Scrolling down to
 * the bottom asks the view model for more content. Every resume after the first passes the last
 * visible position to fetchAndReplaceUnexposed.
 */
package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.shortplay.player.bean.content.CusLocalShortPlay
import com.torbedor.utils.extension.dpToPx

/**
 * A theater channel's dramas, board after board, from its page's [TheaterContentFragVM]: the next
 * page loads at the end of the list, the dramas not yet seen are fetched afresh on coming back, and
 * a tapped drama opens in the episode player.
 */
class TheaterContentFrag : Fragment() {
    /**
     * lazy defers requireParentFragment until first use, when the fragment is already attached.
     */
    private val viewModel by lazy { ViewModelProvider(requireParentFragment())[TheaterContentFragVM::class.java] }
    private var dramas: List<CusLocalShortPlay> = emptyList()
    private var list: RecyclerView? = null
    private var resumedBefore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The transparent type gives white text and no white background; any other value, or none,
        // gives black text on white.
        val transparent = arguments?.getString(KEY_BACKGROUND_TYPE) == BACKGROUND_TYPE_TRANSPARENT
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = DramaAdapter(!transparent)
            if (!transparent) setBackgroundColor(Color.WHITE)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only a downward scroll that has reached the end loads more, because
                    // canScrollVertically(1) is false at the bottom.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        viewModel.fetchContentList(TheaterContentFragVM.FetchContentListType.LoadMore())
                    }
                }
            })
        }.also { list = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.theaterList.observe(viewLifecycleOwner) { store ->
            dramas = store?.enableSections(viewModel.typeAry).orEmpty().flatMap { it.shortPlayerList.filterNotNull() }
            list?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // This is -1 when no row is visible, and then no refresh is requested.
        val seen = (list?.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1
        // The first resume is skipped because the list has only just loaded.
        if (resumedBefore && seen >= 0) viewModel.fetchAndReplaceUnexposed(seen)
        resumedBefore = true
    }

    private inner class DramaAdapter(private val light: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = dramas.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = 16.dpToPx().toInt()
            val row = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding / 2, padding, padding / 2)
                textSize = 15f
                setTextColor(if (light) Color.BLACK else Color.WHITE)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val drama = dramas[position]
            (holder.itemView as TextView).text = "${drama.shortPlayName}  全${drama.currentCount}集"
            // The listener is set again on every bind because holders are recycled across
            // positions.
            holder.itemView.setOnClickListener { viewModel.openShortPlayPage(drama) }
        }
    }

    companion object {
        const val KEY_BACKGROUND_TYPE = "key_background_type"
        const val BACKGROUND_TYPE_TRANSPARENT = "transparent"
    }
}
