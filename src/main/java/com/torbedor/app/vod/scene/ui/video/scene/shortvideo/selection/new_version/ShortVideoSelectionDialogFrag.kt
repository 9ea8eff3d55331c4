package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.torbedor.app.shortvideo.R
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.CurrentEpisodeInfo
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.EpisodeDataSource
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.IChooseEpisode
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.data.SelectionUIOptions
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.ui.dialog.dialog.ShortVideoChooseDialog
import com.torbedor.utils.LOG

/**
 * The episode selection dialog: an episode chooser (ShortVideoChooseDialog, under the drama's name)
 * over the view model of the fragment that shows it (the view model of the class given to [show]).
 * That view model lists the episodes as an EpisodeDataSource and takes the pick as an
 * IChooseEpisode; the dialog closes on a pick. The episode player's view model hears whether it
 * shows (chooseEpisodesDialogShowing) and a tap on the drama's name (chooseEpisodesTitleClick).
 */
class ShortVideoSelectionDialogFrag : DialogFragment() {
    private var player: EpisodesDetailsFeedViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.vod_episode_container }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val owner: ViewModelStoreOwner = parentFragment ?: requireActivity()
        val viewModelClass = Class.forName(requireArguments().getString(KEY_VIEW_MODEL)!!) as Class<ViewModel>
        val viewModel = ViewModelProvider(owner)[viewModelClass]
        val episodes = viewModel as? EpisodeDataSource<VodItem> ?: return dismiss()
        val drama = (episodes.episodes().firstOrNull() as? VideoModel)?.collectionInfo
        val chooser = ShortVideoChooseDialog.getChooseEpisodeFragment(episodes, CurrentEpisodeInfo(drama?.playId, drama?.playName), object : IChooseEpisode {
            override fun onChooseEpisode(episode: VodItem) {
                (viewModel as? IChooseEpisode)?.onChooseEpisode(episode)
                dismiss()
            }
        })
        player = viewModel as? EpisodesDetailsFeedViewModel
        chooser.onTitleClick = View.OnClickListener { player?.chooseEpisodesTitleClick?.value = true }
        player?.chooseEpisodesDialogShowing?.value = true
        if (DEBUG_ING) LOG.D(TAG, "${viewModelClass.simpleName}: ${chooser.episodeDataSource?.episodes()?.size} episodes")
        childFragmentManager.beginTransaction().replace(R.id.vod_episode_container, chooser).commitNow()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        player?.chooseEpisodesDialogShowing?.value = false
    }

    companion object {
        private const val TAG = "ShortVideoSelectionDialogFrag"
        private const val KEY_VIEW_MODEL = "view_model"

        /** Logs what the dialog shows. */
        var DEBUG_ING = false

        /** Shows the episodes of [viewModel]; null when [fragmentManager] can no longer show it. */
        fun show(fragmentManager: FragmentManager, viewModel: Class<out ViewModel>): ShortVideoSelectionDialogFrag? =
            create(viewModel).takeUnless { fragmentManager.isStateSaved }?.also { it.show(fragmentManager, TAG) }

        /** Shows the dialog over [fragment] as [options] say. */
        @Suppress("UNCHECKED_CAST")
        fun newInstanceAndShow(fragment: Fragment, options: SelectionUIOptions) {
            if (fragment.childFragmentManager.isStateSaved) return
            create(options.viewModelClass as Class<out ViewModel>).apply {
                if (options.fullScreen) setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                isCancelable = options.cancelable
            }.show(fragment.childFragmentManager, TAG)
        }

        private fun create(viewModel: Class<out ViewModel>) = ShortVideoSelectionDialogFrag().apply {
            arguments = Bundle().apply { putString(KEY_VIEW_MODEL, viewModel.name) }
        }
    }
}
