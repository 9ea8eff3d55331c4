package com.torbedor.shortplay.player.ui.fragment.theader_page

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.track.ITrackPage
import com.torbedor.base.FragmentBase
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.feed.viewmodel.FeedPlayerViewModel
import com.torbedor.shortplay.player.bean.WishListBean
import com.torbedor.shortplay.player.bean.content.CusChannelItemModel
import com.torbedor.shortplay.player.bean.content.CusContentStore
import com.torbedor.shortplay.player.ui.content.ContentConstant
import com.torbedor.shortplay.player.ui.dialog.WishListDialog
import com.torbedor.utils.DATE
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.utils.extension.dpToPx

/**
 * The theater tab: the boards of one channel of the content store ([TheaterContentFrag]) under
 * the page's label (its tab row) and a line telling the content's state, and once a day the
 * user's wish list. The main page's goTheater arguments pick the channel (top tab one) and the
 * board (top tab two).
 */
@Module("feed")
@Route(path = "/main/collect/theater/theatertabpage")
open class TheaterContentGroupFrag : FragmentBase(), ITrackPage {
    /** The content's arguments (e.g. its background type). */
    open var extraParams: Bundle? = null
    var vTab: View? = null
    var vStatePayload: StatePayloadView? = null
    private val viewModel by lazy { ViewModelProvider(this)[TheaterContentFragVM::class.java] }

    /** Whether the page shows a board list (剧单) rather than a channel. */
    open val isHotListItem: Boolean
        get() = false

    open fun topLabelNameId(): Int = R.string.theater_tab_of_theater

    /** Whether the page is dark text on a light background. */
    open fun groupIsLightBg(): Boolean = true

    /** The channel shown unless the arguments name one. */
    open fun navKey(): String = ContentConstant.SHORT_CHANNEL_RELEASE

    override fun getPageName(): String = ContentConstant.TRACK_PAGE_NAME

    override fun getPageType(): String = ContentConstant.TRACK_PAGE_TYPE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val light = groupIsLightBg()
        val padding = 16.dpToPx().toInt()
        vTab = TextView(context).apply {
            text = getString(topLabelNameId())
            textSize = 18f
            setTextColor(if (light) Color.BLACK else Color.WHITE)
            setPadding(padding, padding, padding, padding)
        }
        vStatePayload = StatePayloadView(context).apply { updateLight(light) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (light) Color.WHITE else Color.BLACK)
            addView(vTab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(vStatePayload)
            addView(FrameLayout(context).apply { id = R.id.theater_content }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.statePayloadVal.observe(viewLifecycleOwner) { vStatePayload?.show(it) }
        viewModel.wishListLiveData.observe(viewLifecycleOwner) { wishes -> if (!wishes.isNullOrEmpty()) showWishList(wishes) }
        if (childFragmentManager.findFragmentById(R.id.theater_content) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.theater_content, TheaterContentFrag().apply { arguments = extraParams })
                .commitNow()
        }
        if (viewModel.theaterList.value == null) load()
    }

    /** The main page put new goTheater arguments on the page. */
    override fun argumentsCheck() {
        if (view != null) load()
    }

    private fun load() {
        val args = arguments
        viewModel.channel = CusChannelItemModel(key = args?.getString(KEY_NAV_TOP_ONE) ?: navKey())
        viewModel.horListBoardId = args?.getString(KEY_NAV_TOP_TWO)
        viewModel.topLabelName = getString(topLabelNameId())
        viewModel.isHorListItem = isHotListItem
        viewModel.typeAry = BOARD_TYPES
        viewModel.fetchContentList(
            TheaterContentFragVM.FetchContentListType.FirstLoad(),
            onBefore = { viewModel.statePayloadVal.postValue(StatePayloadView.LOADING) },
            onFailed = { _, _ -> viewModel.statePayloadVal.postValue(StatePayloadView.ERROR) },
            onSuccess = { store, _ ->
                val empty = store.enableSections(BOARD_TYPES).isNullOrEmpty()
                viewModel.statePayloadVal.postValue(if (empty) StatePayloadView.EMPTY else StatePayloadView.NONE)
                val shown = SPHelperTemp.getInstance().getLong(WishListDialog.SP_KEY_WISH_LIST_DIALOG_SHOW_TIME, 0)
                if (shown < DATE.getFixedDayBegin()) viewModel.getWishList()
            },
        )
    }

    /**
     * The dramas the user wished for, once a day: a picked one opens in the player, and is
     * collected (追剧) too when the sheet's box is checked.
     */
    private fun showWishList(wishes: List<WishListBean>) {
        val activity = activity ?: return
        SPHelperTemp.getInstance().setLong(WishListDialog.SP_KEY_WISH_LIST_DIALOG_SHOW_TIME, System.currentTimeMillis())
        val player = ViewModelProvider(this)[FeedPlayerViewModel::class.java]
        WishListDialog(activity, wishes).apply {
            setOnButtonClickListener(object : WishListDialog.OnButtonClickListener {
                override fun onItemClick(position: Int, item: WishListBean, isCollectChecked: Boolean) {
                    val playId = item.id.toString()
                    if (isCollectChecked) player.collect(null, playId)
                    IPlayerProvider.insOrNull()?.goEpisodesPlay(1, playId, Bundle().apply { putString("from_scene", "想看清单") })
                }
            })
        }.show()
    }

    companion object {
        const val KEY_NAV_TOP_ONE = "THEATER_PAGE_NAV_TOP_ONE_TAB_KEY"
        const val KEY_NAV_TOP_TWO = "THEATER_PAGE_NAV_TOP_TWO_TAB_KEY"

        /** The boards the theater shows. */
        val BOARD_TYPES = arrayOf(
            CusContentStore.billboard_1_ranking, CusContentStore.billboard_3_N,
            CusContentStore.billboard_3_n_feed, CusContentStore.billboard_one_feed,
        )
    }
}
