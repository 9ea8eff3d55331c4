/*
 * Shows the episode selection dialog as a child of a plain player fragment, taps the episode
 * labelled "2", and checks that the pick and the dismissal happened. The dialog is given only the
 * view model class. The test then fetches that class through ViewModelProvider(player), so chosen
 * is seen only if the dialog used the player fragment's view model store.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.selection.new_version

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.EpisodeDataSource
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode.IChooseEpisode
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortVideoSelectionDialogFragTest {

    /** An episode player's view model: its drama's episodes, and the one picked. */
    class EpisodesViewModel : ViewModel(), EpisodeDataSource<VodItem>, IChooseEpisode {
        /**
         * With orders 1, 2 and 3, the label "2" belongs to the episode at index 1.
         */
        val list = (1..3).map { order -> VideoModel().apply { collectionInfo = CollectionInfo(playId = "7", order = order) } }
        var chosen: VodItem? = null
        override fun episodes(): List<VodItem> = list
        override fun onChooseEpisode(episode: VodItem) {
            chosen = episode
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if none matches.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text == text -> this
        // Children are searched in index order, and the search stops at the first match.
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    @Test
    fun pickingAnEpisodeHandsItToTheViewModelAndCloses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val player = Fragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, player).commitNow()

        // show returns a nullable dialog; the !! makes the test fail if nothing is shown.
        val dialog = ShortVideoSelectionDialogFrag.show(player.childFragmentManager, EpisodesViewModel::class.java)!!
        // Running the main looper commits the dialog's transaction, so its view exists before the
        // search.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireView().withText("2")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Gives the instance scoped to the player fragment; the asserts hold only if the dialog
        // picked into this same instance.
        val viewModel = ViewModelProvider(player)[EpisodesViewModel::class.java]
        assertSame(viewModel.list[1], viewModel.chosen)
        assertFalse(dialog.isAdded)
    }
}
