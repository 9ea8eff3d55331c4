package com.torbedor.shortplay.player.itemdelegate

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.isCollected
import com.torbedor.base.router.IMine
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.ad.AnchorAdViewModel
import com.torbedor.shortplay.player.block.AnchorAdBlock
import com.torbedor.shortplay.player.block.PlayChargeBlock
import com.torbedor.shortplay.player.block.PlayCollectBlock
import com.torbedor.shortplay.player.block.PlayImmerseLBlock
import com.torbedor.shortplay.player.block.PlayNameBlock
import com.torbedor.shortplay.player.block.PlayPauseBlock
import com.torbedor.shortplay.player.block.PlaySeekBarBlock
import com.torbedor.shortplay.player.block.PlaySpeedBlockNew
import com.torbedor.shortplay.player.ui.fragment.BaseFeedFragment
import com.torbedor.shortplay.player.ui.fragment.EpisodesDetailsFeedFragment
import com.torbedor.utils.extension.dpToPx

/**
 * A short-drama episode page of [fragment]'s feed: the video under its blocks (name, collect,
 * anchor ad, clean screen, speed, tap to pause, seek bar, a locked episode's charge panel), whose page BlockManager sits under [blockManager]. A tap on the
 * collect button goes to the server; in the episode player the page takes the drama's clarity.
 */
class ShortPlayDelegate(
    private val fragment: BaseFeedFragment<*>,
    private val blockManager: BlockManager?,
    private val anchorAdViewModel: AnchorAdViewModel?,
    private val callback: InitViewCallback,
) : ItemViewDelegate<VideoModel, ShortPlayDelegate.ViewHolder>() {

    interface InitViewCallback {
        fun onViewInit(itemView: View)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        val page = ConstraintLayout(context).apply {
            id = R.id.constraint_root
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
        val manager = BlockManager.of(page, blockManager)
        manager.setFragment(fragment)
        manager.addBlock(PlayImmerseLBlock())
        manager.addBlock(PlayNameBlock(showTag = true))
        manager.addBlock(PlayCollectBlock())
        manager.addBlock(AnchorAdBlock(anchorAdViewModel, fragment.getSceneType()))
        manager.addBlock(PlaySpeedBlockNew())
        manager.addBlock(PlayPauseBlock())
        manager.addBlock(PlaySeekBarBlock())
        manager.addBlock(PlayChargeBlock())
        manager.getObservable("on_click", String::class.java).filter { it == "collect_click" }.subscribe { collectClicked(manager) }
        // After the name block's own post: the blocks' views where a short-video page has them, the
        // name at the lower left, the collect button and the clean-screen switch in the right column.
        page.post {
            place(manager.getData(PlayNameBlock::class.java)?.view) { startToStart = page.id; bottomToBottom = page.id; bottomMargin = 24.dpToPx().toInt() }
            place(manager.getData(PlayCollectBlock::class.java)?.view) { endToEnd = page.id; bottomToBottom = page.id; bottomMargin = 160.dpToPx().toInt() }
            place(manager.getData(PlayImmerseLBlock::class.java)?.view) { endToEnd = page.id; bottomToBottom = page.id; bottomMargin = 240.dpToPx().toInt() }
        }
        callback.onViewInit(page)
        return ViewHolder(page)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: VideoModel) {
        (fragment as? EpisodesDetailsFeedFragment)?.videoQuality?.shortPlayBindWhole(item)
        bind(holder, item)
    }

    /** A new play URL of the item ("updateUrl") binds it again in part. */
    override fun onBindViewHolder(holder: ViewHolder, item: VideoModel, payloads: List<Any>) {
        if (payloads.isEmpty()) return onBindViewHolder(holder, item)
        (fragment as? EpisodesDetailsFeedFragment)?.videoQuality?.shortPlayBindPart(item)
        bind(holder, item)
    }

    private fun bind(holder: ViewHolder, item: VideoModel) {
        val manager = BlockManager.of(holder.itemView, blockManager)
        manager.putData(item)
        manager.putData("view_holder_bind", true)
    }

    private fun place(view: View?, constraints: ConstraintLayout.LayoutParams.() -> Unit) {
        val params = view?.layoutParams as? ConstraintLayout.LayoutParams ?: return
        params.marginStart = 12.dpToPx().toInt()
        params.marginEnd = params.marginStart
        view.layoutParams = params.apply(constraints)
    }

    /** The collect button was tapped, its episode not yet turned over: the drama is collected or uncollected. */
    private fun collectClicked(manager: BlockManager) {
        val item = manager.getData(VideoModel::class.java) ?: return
        val playId = item.collectionInfo?.playId
        val viewModel = FeedPlayerViewModel.getViewModel(fragment)
        if (item.isCollected()) {
            viewModel?.cancelCollect(playId, manager)
            IMine.insOrNull()?.handleVideoCollect(2, item)
        } else {
            viewModel?.collect(item.videoAuthor?.authorCode, playId, vhManager = manager)
            IMine.insOrNull()?.handleVideoCollect(1, item)
        }
    }
}
