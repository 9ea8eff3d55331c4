/*
 * Builds the player screen from ViewFactory's view, keeps a single EpisodesDetailsFeedFragment in
 * R.id.frame_layout, and wires the header buttons to popups built in code. On recreation it reuses
 * the fragment the FragmentManager restored and rebuilds that fragment's arguments from the
 * InstanceState stored by onSaveInstanceState. The speed and menu popups are created on the first
 * tap and only shown or hidden after that. Each popup entry hides its popup before it runs its
 * action.
 */
package com.torbedor.shortplay.player.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.torbedor.base.ActivityBase
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel
import com.torbedor.shortplay.player.ViewFactory
import com.torbedor.shortplay.player.ui.fragment.BaseRedPackAndAdFragment
import com.torbedor.shortplay.player.ui.fragment.EpisodesDetailsFeedFragment
import com.torbedor.shortplay.player.utils.DPs

/**
 * The episode player: [EpisodesDetailsFeedFragment] (the intent's extras are its arguments) under
 * a header of back, speed and menu (episode chooser, clarity), and over them the layer the floats
 * go in.
 * New intents, the back key and the saved state go to the fragment.
 */
class EpisodesSetPlayActivity : ActivityBase() {
    private var fragment: EpisodesDetailsFeedFragment? = null
    private var speedPop: View? = null
    private var menuPop: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ViewFactory.generatePlayActivityView(this)
        // Added after the generated view, so this layer draws above the player and the header;
        // other code finds it by FLOAT_PARENT_TAG.
        root.addView(FrameLayout(this).apply { tag = BaseRedPackAndAdFragment.FLOAT_PARENT_TAG })
        setContentView(root)
        // After recreation the FragmentManager has already restored the fragment, so it is looked
        // up first; adding one unconditionally would stack a second player.
        fragment = supportFragmentManager.findFragmentById(R.id.frame_layout) as? EpisodesDetailsFeedFragment
        val restored = fragment
        if (restored == null) {
            val page = EpisodesDetailsFeedFragment().apply { arguments = intent.extras ?: Bundle() }
            // commitNow attaches the fragment before the header listeners below can reach it
            // through the fragment field.
            supportFragmentManager.beginTransaction().add(R.id.frame_layout, page).commitNow()
            fragment = page
        } else {
            (savedInstanceState?.getSerializable(KEY_INSTANCE_STATE) as? InstanceState)?.let { state -> restored.arguments = arguments(state) }
        }
        findViewById<View>(R.id.iv_video_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.tv_speed).setOnClickListener { toggleSpeedPop(root) }
        findViewById<View>(R.id.iv_top_right_three_point).setOnClickListener { toggleMenu(root) }
    }

    /**
     * Turns saved state into the fragment's arguments: drama, episode sort and a videoInfo bundle
     * with force_order on. A non-numeric originalId becomes 0, e.g. "42" gives 42 and "abc" gives
     * 0.
     */
    private fun arguments(state: InstanceState) = Bundle().apply {
        putString("episodesId", state.playId)
        putInt("VIDEO_SORT", state.sort)
        putBundle("videoInfo", Bundle().apply {
            putInt("original_video_id", state.originalId.toIntOrNull() ?: 0)
            putLong("feed_now_video_progress", state.position)
            putBoolean("force_order", true)
        })
    }

    private fun toggleSpeedPop(root: FrameLayout) {
        // Each speed becomes a label such as "1.25X"; tapping it passes that float to the
        // fragment's switchSpeed.
        speedPop = togglePop(root, speedPop, SPEEDS.map { speed -> "${speed}X" to { fragment?.switchSpeed(speed) } })
    }

    /** The menu: the episode chooser and the clarity dialog. */
    private fun toggleMenu(root: FrameLayout) {
        // With no fragment there is nothing for the menu to act on, so no popup is built or
        // toggled.
        val page = fragment ?: return
        menuPop = togglePop(root, menuPop, listOf(
            "选集" to { ViewModelProvider(page)[EpisodesDetailsFeedViewModel::class.java].showChooseEpisodesDialog.value = true },
            "清晰度" to { page.videoQuality.changeDialogShow() },
        ))
    }

    /** Shows or hides [pop], made of [entries] under the header's end the first time; an entry runs and hides it. */
    private fun togglePop(root: FrameLayout, pop: View?, entries: List<Pair<String, () -> Unit>>): View {
        // After the first call the same view comes back, and only its visibility flips between
        // VISIBLE and GONE.
        if (pop != null) {
            pop.visibility = if (pop.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            return pop
        }
        return LinearLayout(this).apply pop@{
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC000000.toInt())
            entries.forEach { (label, action) ->
                addView(TextView(context).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    setPadding(DPs.dp12, DPs.dp12, DPs.dp12, DPs.dp12)
                    setOnClickListener {
                        // The popup is hidden before the action runs, so it is already gone when
                        // the action opens a dialog.
                        this@pop.visibility = View.GONE
                        action()
                    }
                })
            }
            root.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END).apply { topMargin = DPs.dp56 })
        }
    }

    /**
     * Hides or shows only the speed button; an open speed popup stays as it is unless hideSpeedPop
     * is called.
     */
    fun hideSpeedSet(hide: Boolean) {
        findViewById<View>(R.id.tv_speed).visibility = if (hide) View.GONE else View.VISIBLE
    }

    fun hideSpeedPop() {
        // Hides the popup but keeps it, so the next tap on the speed button shows it again.
        speedPop?.visibility = View.GONE
    }

    fun threePointBtn(): View? = findViewById(R.id.iv_top_right_three_point)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras, then lets the
        // fragment react to them.
        setIntent(intent)
        fragment?.handleNewIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back handling runs only when the left side yields null, such as when there
        // is no fragment.
        fragment?.onBack() ?: super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under KEY_INSTANCE_STATE, which onCreate reads when it finds a restored fragment.
        fragment?.let { outState.putSerializable(KEY_INSTANCE_STATE, it.instanceState()) }
    }

    private companion object {
        const val KEY_INSTANCE_STATE = "episodes_instance_state"
        /**
         * The list order is the order of the speed popup's entries, top to bottom.
         */
        val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}
