package com.torbedor.app.vod.scene.ui.video.scene.shortvideo

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bytedance.playerkit.player.Player
import com.bytedance.playerkit.player.playback.PlaybackController
import com.bytedance.playerkit.player.playback.VideoView
import com.bytedance.playerkit.utils.event.Dispatcher
import com.drakeet.multitype.MultiTypeAdapter
import com.torbedor.app.view.block.BlockManager
import com.torbedor.app.vod.scene.api.IVideoDataSource
import com.torbedor.app.vod.scene.api.VodItem
import com.torbedor.app.vod.scene.data.model.BlockExt
import com.torbedor.app.vod.scene.data.model.EXTRA_VIDEO_MODEL
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.app.vod.scene.data.model.QualityChangeStatus
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.data.model.toMediaSource
import com.torbedor.app.vod.scene.event.SceneActionStartPlaybackError
import com.torbedor.app.vod.scene.ui.video.scene.ListDiffCallbackFactory
import com.torbedor.app.vod.scene.ui.video.scene.PlayerListDiffCallback
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.DataLFragment
import com.torbedor.base.bean.VideoExtraKey
import com.torbedor.utils.ToastUtil

/**
 * A vertical ViewPager2 of feed items (a MultiType adapter) whose PlaybackController plays the
 * current item. Each page's view has its own BlockManager ([BlockManager.of]) under the scene's:
 * it holds the page's item, its VideoView and its blocks.
 */
class ShortVideoPageView(context: Context, val blockManager: BlockManager) : FrameLayout(context) {
    @JvmField
    val mAdapter = MultiTypeAdapter()

    @JvmField
    val mViewPager = ViewPager2(context)

    private val controller = PlaybackController()
    private val listeners = Dispatcher(this)
    private val recyclerView get() = mViewPager.getChildAt(0) as RecyclerView
    private val pageManagers = LinkedHashSet<BlockManager>()

    /** Block data for every page (putItemData), pages made later included. */
    private val itemData = HashMap<String, Any?>()
    private var dataSource: IVideoDataSource? = null
    private var pageName: String? = null
    private var diffFactory: PlayerListDiffCallback.Factory = ListDiffCallbackFactory
    private var paused = false
    private var manualPause = false
    private var continuePlay = false
    private var focusLossPause = false
    private val audioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { change ->
        // the AUDIOFOCUS_LOSS codes are the negative ones
        if (focusLossPause && change < 0) controller.pausePlayback()
    }

    var currentChildManager: BlockManager? = null
        private set

    /** The current item's source type; 2: a DouYin item, shown as a light page. */
    var curSourceType = 0
        private set

    /** The current page's manager when it is a light page. */
    val curLightManager: BlockManager? get() = currentChildManager.takeIf { curSourceType == 2 }

    val player: Player?
        @JvmName("playerProperty") get() = controller.player()

    val adapter: MultiTypeAdapter
        @JvmName("adapterProperty") get() = mAdapter

    init {
        mViewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        mViewPager.adapter = mAdapter
        addView(mViewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = playCurrent(false)
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                pageManager(view).putData(KEY_ATTACHED, true)
                if (recyclerView.getChildAdapterPosition(view) == mViewPager.currentItem) post { playCurrent(false) }
            }

            override fun onChildViewDetachedFromWindow(view: View) = pageManager(view).putData(KEY_ATTACHED, false)
        })
        blockManager.getObservable(BlockExt.KEY_CONTINUE_PLAY, Boolean::class.java).subscribe { continuePlay = it }
        blockManager.getObservable(KEY_MANUAL_PAUSE, Boolean::class.java).subscribe { manualPause = it }
        controller.addPlaybackListener { listeners.dispatchEvent(it) }
    }

    fun controller(): PlaybackController = controller

    fun getPlayer(): Player? = controller.player()

    fun getAdapter(): MultiTypeAdapter = mAdapter

    fun getMAdapter(): MultiTypeAdapter = mAdapter

    fun viewPager(): ViewPager2 = mViewPager

    fun dataSource(): IVideoDataSource? = dataSource

    /** Shows [dataSource]'s items, and plays and pauses with [owner]. */
    fun bindLifecycleOwnerAndDataSource(owner: LifecycleOwner, dataSource: IVideoDataSource) {
        this.dataSource = dataSource
        dataSource.dataSource.observe(owner) { setItems(it ?: emptyList()) }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_DESTROY -> release()
                else -> {}
            }
        })
    }

    fun addPlaybackListener(listener: Dispatcher.EventListener) = listeners.addEventListener(listener)

    /** Whether playback pauses when another app takes the audio focus. */
    fun setFocusLossPause(enable: Boolean) {
        focusLossPause = enable
    }

    fun adapterApply(block: MultiTypeAdapter.() -> Unit) = mAdapter.block()

    fun setPageName(name: String) {
        pageName = name
    }

    fun getPageName(): String? = pageName

    fun registerOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback) =
        mViewPager.registerOnPageChangeCallback(callback)

    fun getDataByPosition(position: Int): VodItem? = mAdapter.items.getOrNull(position) as? VodItem

    fun swipeToNextVideo() = swipeToSpecifiedVideo(mViewPager.currentItem + 1)

    fun swipeToSpecifiedVideo(position: Int, smooth: Boolean = true) {
        if (position in 0 until mAdapter.itemCount) mViewPager.setCurrentItem(position, smooth)
    }

    /** Sets block data [key] on every page. */
    fun putItemData(key: String, value: Any?) {
        itemData[key] = value
        pageManagers.forEach { it.putData(key, value) }
    }

    /** The item at [position] has a new play URL: its page is bound again, and played if current. */
    fun updateUrl(position: Int) {
        mAdapter.notifyItemChanged(position, PAYLOAD_UPDATE_URL)
        if (position == mViewPager.currentItem) playCurrent(false)
    }

    fun replaceItem(position: Int, item: VideoModel) {
        mAdapter.items = mAdapter.items.toMutableList().also { it[position] = item }
        mAdapter.notifyItemChanged(position)
        if (position == mViewPager.currentItem) post { playCurrent(false) }
    }

    fun startPlayback() = playCurrent(true)

    /** Playback moves to this page view when [pageName] is its page's name. */
    fun changePlay(pageName: String) {
        if (pageName == this.pageName) playCurrent(true)
    }

    fun setListDiffCallbackFactory(factory: PlayerListDiffCallback.Factory) {
        diffFactory = factory
    }

    fun onPause() {
        paused = true
        controller.pausePlayback()
    }

    fun onResume() {
        paused = false
        playCurrent(false)
    }

    @Suppress("UNCHECKED_CAST", "NotifyDataSetChanged")
    private fun setItems(list: List<VodItem>) {
        val old = mAdapter.items
        mAdapter.items = ArrayList<Any>(list)
        if (old.isEmpty()) {
            mAdapter.notifyDataSetChanged()
        } else {
            val diff = diffFactory.build(context, old as List<VideoModel>, mAdapter.items as List<VideoModel>)
            DiffUtil.calculateDiff(diff).dispatchUpdatesTo(mAdapter)
        }
        post { playCurrent(false) }
    }

    private fun pageManager(position: Int): BlockManager? =
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.let(::pageManager)

    /** The manager of a page's view; the first time, it gets the data set for every page. */
    private fun pageManager(view: View): BlockManager = BlockManager.of(view, blockManager).also { manager ->
        if (pageManagers.add(manager)) {
            itemData.forEach { (key, value) -> manager.putData(key, value) }
            manager.getObservable(DataLFragment.KEY_VIDEO_QUALITY_CHANGE_EVENT, QualityChangeStatus.Start::class.java)
                .subscribe { if (manager === currentChildManager) switchQuality(manager, it) }
        }
    }

    /**
     * Makes the current page's item the one played: its page gets a VideoView for its source.
     * Unless [force]d, it starts only while neither this view nor the user paused playback.
     */
    private fun playCurrent(force: Boolean) {
        val position = mViewPager.currentItem
        val item = mAdapter.items.getOrNull(position)
        val manager = pageManager(position)
        if (manager != null && item != null) {
            manager.putData(item)
            currentChildManager = manager
            curSourceType = (item as? VideoModel)?.collectionInfo?.sourceType ?: 0
        }
        if (item !is VideoModel) {
            controller.stopPlayback()
            return
        }
        // a page not laid out yet starts playing once it is attached
        if (manager == null) return
        if (item.url.isEmpty()) {
            controller.stopPlayback()
            listeners.dispatchEvent(SceneActionStartPlaybackError(SceneActionStartPlaybackError.CODE_NO_URL, "no url for ${item.vid}"))
            return
        }
        val videoView = manager.getData(VideoView::class.java) ?: VideoView(context).also {
            manager.putData(it)
            (manager.view as? ViewGroup)?.addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        val source = videoView.dataSource
        val rebind = source?.getExtra(EXTRA_VIDEO_MODEL, VideoModel::class.java) !== item || source.tracks[0].url != item.url
        if (rebind) videoView.bindDataSource(item.toMediaSource(continuePlay))
        controller.bindVideoView(videoView)
        if (!rebind && controller.player()?.isPlaying == true) return
        if (force || !paused && !manualPause) {
            @Suppress("DEPRECATION")
            if (focusLossPause) audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            controller.startPlayback()
        }
    }

    /** Plays the current episode at the clarity [change] asks for, from where it was, and records that clarity. */
    private fun switchQuality(manager: BlockManager, change: QualityChangeStatus.Start) {
        val model = manager.getData(VideoModel::class.java) ?: return
        val url = change.targetUrl
        if (url.isNullOrEmpty() || url == model.url) return
        model.url = url
        Quality.values().firstOrNull { it.value == change.targetQuality }?.let { VideoExtraKey.quality(model, it) }
        playCurrent(true)
        controller.player()?.seekTo(change.playerCurrentPosition)
        ToastUtil.centerShow(change.tipToUserMsg)
    }

    @Suppress("DEPRECATION")
    private fun release() {
        controller.stopPlayback()
        audioManager.abandonAudioFocus(audioFocusListener)
        pageManagers.forEach { it.onDestroy() }
        pageManagers.clear()
        blockManager.onDestroy()
    }

    companion object {
        /** Page block data: whether the page is attached to the window. */
        const val KEY_ATTACHED = "is_attach_from_window"

        /** Scene block data: the user paused playback, so it does not resume by itself. */
        const val KEY_MANUAL_PAUSE = "is_manual_pause"
        private const val PAYLOAD_UPDATE_URL = "updateUrl"
    }
}
