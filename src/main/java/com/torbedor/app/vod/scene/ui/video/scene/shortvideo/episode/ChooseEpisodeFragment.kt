/*
 * Builds an episode picker in code: a white padded column with an optional title row over a
 * six-column grid of numbered cells. The caller sets the properties before the view is created.
 * The data source, episode info and title listener are read once in onCreateView, so changing them
 * later does not reach a view already shown, and a null data source gives an empty grid. The
 * episode callback is read at each tap instead.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.utils.extension.dpToPx

/**
 * The episodes of [episodeDataSource] as a grid of their numbers, under the drama's name; a tap
 * hands the episode to [ichooseEpisode], one on the name goes to [onTitleClick].
 */
open class ChooseEpisodeFragment : Fragment() {
    var episodeDataSource: EpisodeDataSource<VodItem>? = null
    var currentEpisodeInfo: CurrentEpisodeInfo? = null
    var ichooseEpisode: IChooseEpisode? = null
    var onTitleClick: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp converted to pixels and truncated to an int, used for all four sides.
        val padding = 16.dpToPx().toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.WHITE)
        }
        // With no episode info or no name there is no title row, and the grid becomes the first
        // child.
        currentEpisodeInfo?.name?.let { name ->
            root.addView(TextView(context).apply {
                text = name
                textSize = 16f
                setTextColor(Color.BLACK)
                // Read only here, so a listener set after the view was created is never attached.
                onTitleClick?.let(::setOnClickListener)
            })
        }
        // A null data source yields an empty list, so the grid shows no cells instead of failing.
        val episodes = episodeDataSource?.episodes().orEmpty()
        root.addView(RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, COLUMNS)
            adapter = EpisodeAdapter(episodes)
        })
        return root
    }

    private inner class EpisodeAdapter(private val episodes: List<VodItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = episodes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val size = 48.dpToPx().toInt()
            val cell = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val episode = episodes[position]
            (holder.itemView as TextView).text = ((episode as? VideoModel)?.collectionInfo?.order ?: position + 1).toString()
            // The callback is looked up when the cell is tapped, so a null callback makes the tap
            // do nothing.
            holder.itemView.setOnClickListener { ichooseEpisode?.onChooseEpisode(episode) }
        }
    }

    private companion object {
        /**
         * Six cells per row, so 13 episodes fill three rows with one cell on the last.
         */
        const val COLUMNS = 6
    }
}
