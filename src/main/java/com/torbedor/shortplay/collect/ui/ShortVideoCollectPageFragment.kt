/*
 * Lists the collected dramas as plain text rows. The view model's data source fills a list of
 * VideoModel items, the adapter labels each row from its collection info, and a tap asks the
 * player provider to open that drama at the recorded episode. Every resume reloads the list from
 * the first page, and each observed update replaces the whole list and redraws every row.
 */
package com.torbedor.shortplay.collect.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.track.ITrackPage
import com.torbedor.app.vod.scene.VodSdk
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.FragmentBase
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.viewmodel.CollectFeedViewModel
import com.torbedor.shortplay.player.utils.DPs

/**
 * The 在追 tab: the dramas the user collected, latest first (the collect feed), read afresh each
 * time the tab shows; a tapped drama opens in the episode player at the episode the user got to.
 */
@Module("mine")
@Route(path = "/main/mine/mine/shortvideo_collectpage")
class ShortVideoCollectPageFragment : FragmentBase(), ITrackPage {
    /**
     * The model is scoped to this fragment, so it outlives the fragment's view and is created only
     * on first use.
     */
    private val viewModel by lazy { ViewModelProvider(this)[CollectFeedViewModel::class.java] }
    private var dramas: List<VideoModel> = emptyList()
    private var list: RecyclerView? = null

    override fun getPageName(): String = "在追"

    override fun getPageType(): String = "collect"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // the feed's first page waits for the video SDK, whose episodes the dramas open at
        VodSdk.init()
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = DramaAdapter()
            setBackgroundColor(Color.WHITE)
        }.also { list = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dataSource.observe(viewLifecycleOwner) { items ->
            dramas = items.filterIsInstance<VideoModel>()
            // A whole-list redraw, since each update swaps in a complete new list rather than
            // changing single items.
            list?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // refresh resets page and cursor, so the list reloads in full each time the tab comes back
        // to the front.
        viewModel.refresh()
    }

    private inner class DramaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = dramas.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(DPs.dp16, DPs.dp12, DPs.dp16, DPs.dp12)
                textSize = 15f
                setTextColor(Color.BLACK)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val info = dramas[position].collectionInfo ?: return
            (holder.itemView as TextView).text = "${info.playName}  看到第${info.order}集"
            holder.itemView.setOnClickListener {
                // The episode opened is info.order, the number the row shows. When no player
                // provider is returned, the tap does nothing.
                IPlayerProvider.insOrNull()?.goEpisodesPlay(info.order, info.playId, Bundle().apply { putString("from_scene", "在追") })
            }
        }
    }
}
