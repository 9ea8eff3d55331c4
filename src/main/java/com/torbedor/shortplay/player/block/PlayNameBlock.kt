/*
 * Builds and runs the overlay on a short-play video that shows the play name or author handle,
 * optional tag chips and a collapsible description. onCreateView builds the view tree in code,
 * registers this block as shared data and sizes the description from the screen width.
 * onViewCreated subscribes to shared observables: a bind event calls initView to refill the reused
 * views from the bound ExternalVideoModel, and clear-screen, immerse and attach events set
 * visibility. Tapping the name goes through the interceptor to onClick, which may open the detail
 * page and then calls track to log a click.
 */
package com.torbedor.shortplay.player.block

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.pandora.ttlicense2.utils.NetWorkUtils
import com.torbedor.app.track.putIfAbsent
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block.InterceptorBlock
import com.torbedor.base.EvaFragment
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.utils.FeatureLog
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.ui.activity.ShortPlayDetailActivity
import com.torbedor.shortplay.player.ui.clickEventName
import com.torbedor.shortplay.player.ui.view.ExpandTextView
import com.torbedor.shortplay.player.utils.DPs
import com.torbedor.shortplay.player.utils.getTrackView
import com.torbedor.shortplay.player.utils.isTriviaEpisodesDetails
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import com.torbedor.utils.ScreenUtils
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.extension.dpToPx
import com.torbedor.utils.extension.invisible
import com.torbedor.utils.extension.visible

import org.json.JSONObject

/**
 * showTag turns on the tag row, a two-line collapsed description and a narrower description width.
 * isNeedArrow adds a right arrow to the name unless the source type is 101.
 */
class PlayNameBlock(showTag: Boolean = false, isNeedArrow: Boolean = true) : InterceptorBlock() {
    var name: TextView? = null
    var desc: ExpandTextView? = null
    var tagsll: LinearLayout? = null
    private val showTag: Boolean = showTag
    val isNeedArrow: Boolean = isNeedArrow
    var bottomPadding = dpToPx(16).toInt()
    /**
     * Stacks the name, tag row and description vertically, aligned to the bottom. The ids set here
     * are the ones onCreateView looks up. Name and description start INVISIBLE until initView
     * fills them, and the tag row starts GONE.
     */
    private fun createLinearLayout(context: Context): LinearLayout {
        val body = LinearLayout(context)
        body.layoutParams = LinearLayout.LayoutParams(DPs.dp272, ViewGroup.LayoutParams.WRAP_CONTENT)
        body.orientation = LinearLayout.VERTICAL
        body.setBackgroundColor(Color.TRANSPARENT)
        body.gravity = Gravity.BOTTOM

        //NO1
        val item1TvPlayName = TextView(context).apply {
            id = R.id.tv_play_name
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 0, DPs.dp6)
            }
            // Long names are cut to one line with an ellipsis inside the 272dp maximum width.
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = DPs.dp272
            maxLines = 1
            setTextColor(Color.WHITE)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(4f, 0f, 0f, 0x3f000000.toInt())
            visibility = View.INVISIBLE
        }
        body.addView(item1TvPlayName)

        //NO2
        val item1LlTags = LinearLayout(context).apply {
            id = R.id.ll_tags
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, DPs.dp6)
            }
            visibility = View.GONE
        }
        body.addView(item1LlTags)

        //NO3
        val item1TvDesc = ExpandTextView(context).apply {
            id = R.id.tv_desc
            layoutParams = LinearLayout.LayoutParams(DPs.dp272, ViewGroup.LayoutParams.WRAP_CONTENT)
            // One collapsed line by default; initView raises this to two when showTag is set.
            setCollapsedMaxLine(1)
            setCollapsedColor(Color.WHITE)
            setTextColor(0xd9ffffff.toInt())
            textSize = 14f
            setShadowLayer(4f, 0f, 0f, 0x80000000.toInt())
            visibility = View.INVISIBLE
        }
        body.addView(item1TvDesc)

        return body
    }

    /**
     * Checks run in order: network, then the model must be an ExternalVideoModel, then not
     * teenager mode, not a trivia-episodes page, and a numeric playId. A failed network check, or
     * any failed check inside let, returns before track. When the model is not an
     * ExternalVideoModel, let is skipped and the click is still tracked.
     */
    fun onClick() {
        // 网络检查
        if (!NetWorkUtils.isNetAvailable(ContextUtils.getContext())) {
            ToastUtil.centerShow(R.string.net_error)
            return
        }
        (getData(VideoModel::class.java) as? ExternalVideoModel)?.let { wholeVideoModel ->
            if (IMainProvider.insOrNull()?.isInTeenagerMode() == true) {
                return
            }

            if (isTriviaEpisodesDetails(this)) {
                return
            }

            val playId = wholeVideoModel.collectionInfo?.playId

            // 判断id是否为数字
            val playIdInt = playId?.toIntOrNull()
            // The integer only validates the id: "123" passes, while "abc" or a null playId logs
            // and returns. The detail page still gets the string id.
            if (playIdInt == null) {
                FeatureLog.TheaterReserve.logE("我们注意到 playId(${playId}) 转换为 int 失败 , 不打开详情页了")
                return
            }

            val id = wholeVideoModel.collectionInfo?.playId ?: ""
            val alias = wholeVideoModel.collectionInfo?.playName ?: ""
            val juJiId = wholeVideoModel.juJiId ?: ""
            val juJiName = wholeVideoModel.juJiName ?: ""
            // A missing order defaults to episode 1 and a missing count to 0.
            val order = wholeVideoModel.collectionInfo?.order ?: 1
            val totalOrder = wholeVideoModel.collectionInfo?.currentCount ?: 0
            val desc = wholeVideoModel.desc ?: ""
            val cover = wholeVideoModel.collectionInfo?.cover ?: ""
            ShortPlayDetailActivity.gotoShortPlayDetailPage(id, alias, juJiId, juJiName, order, totalOrder, desc, cover)
        }
        track(position = "短剧名称")
    }

    /**
     * Runs on every bind, so every view property set in one branch is reset in the other. Old
     * content from a recycled holder would otherwise stay.
     */
    fun initView() {
        val wholeVideoModel = getData(VideoModel::class.java) as? ExternalVideoModel
        val isSource101 = wholeVideoModel?.collectionInfo?.sourceType == 101
        LOG.I("播放器优化", "PlayNameBlock  剧集name ${wholeVideoModel?.collectionInfo?.playName}, type: ${wholeVideoModel?.collectionInfo?.sourceType}")
        // Source type 101 shows the author as "@name" and never shows the arrow.
        if (isSource101) {
            name?.text = "@" + wholeVideoModel?.collectionInfo?.authorName
        } else {
            name?.text = wholeVideoModel?.collectionInfo?.playName
        }
        name?.visible()


        if (!isSource101 && isNeedArrow) {
            name?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.iv_arrow_right, 0)
            name?.compoundDrawablePadding = dpToPx(5).toInt()
        } else {
            // Clears any arrow left by an earlier bind.
            name?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Joins the episode label and the description. For order 3 and desc "abc" this gives
        // "第3集｜abc". Order 0 or less gives just "abc". With both missing the text is empty.
        val descStr = StringBuilder()
        wholeVideoModel?.collectionInfo?.order?.takeIf { it > 0 }?.let {
            descStr.append("第${it}集")
        }
        wholeVideoModel?.desc?.takeIf { it.isNotEmpty() }?.let {
            if (descStr.isNotEmpty()) descStr.append("｜")
            descStr.append(it)
        }
        // Each collapse toggle is published under KEY_CLICK_COLLAPSED_TOGGLE so other blocks can
        // read it.
        desc?.setOnCollapsedListener(object : ExpandTextView.OnCollapsedListener {
            override fun onCollapsed(collapsed: Boolean) {
                putData(ExpandTextView.KEY_CLICK_COLLAPSED_TOGGLE, collapsed)
            }
        })
        desc?.setSourceText(descStr.toString())
        desc?.visibility = View.VISIBLE

        if (showTag) {
            desc?.setCollapsedMaxLine(2)
            // Chips from the previous bind are removed before new ones are added.
            tagsll?.removeAllViews()
            // Kotlin reads this as (currentCount ?: 0) > 0. The count chip comes first and has no
            // left margin.
            if (wholeVideoModel?.collectionInfo?.currentCount ?: 0 > 0) {
                TextView(getContext()).apply {
                    setBackgroundResource(R.drawable.bg_play_tag)
                    textSize = 12f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding(dpToPx(6).toInt(), dpToPx(2).toInt(), dpToPx(6).toInt(), dpToPx(2).toInt())
                    minHeight = dpToPx(20).toInt()
                    // A null context gives an empty format string, so the chip text is empty.
                    text = String.format(getContext()?.getString(R.string.tag_text) ?: "", wholeVideoModel?.collectionInfo?.currentCount ?: "0")
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    tagsll?.addView(this)
                }
            }
            // Only the first two content tags are read, and empty values are skipped. With the
            // count chip this gives at most three chips, and each content chip is spaced 4dp from
            // the one before.
            wholeVideoModel?.contentTag?.forEachIndexed { index, tag ->
                if (index <= 1) {
                    if (!TextUtils.isEmpty(tag.tag_value)) {
                        TextView(getContext()).apply {
                            setBackgroundResource(R.drawable.bg_play_tag)
                            textSize = 12f
                            setTextColor(Color.WHITE)
                            gravity = Gravity.CENTER
                            setPadding(dpToPx(6).toInt(), dpToPx(2).toInt(), dpToPx(6).toInt(), dpToPx(2).toInt())
                            minHeight = dpToPx(20).toInt()
                            text = tag.tag_value
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                leftMargin = dpToPx(4).toInt()
                            }
                            tagsll?.addView(this)
                        }
                    }
                }
            }
        }
        // The row is shown only if a chip was added, so with showTag off it stays GONE after
        // removing nothing.
        tagsll?.visibility = if (tagsll?.childCount ?: 0 > 0) View.VISIBLE else View.GONE
    }

    /**
     * Expects a non-null parent because parent!! is used for its context. putData(this) stores the
     * block so other code using the shared data can reach it.
     */
    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        putData(this)
        val view = createLinearLayout(parent!!.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dpToPx(12).toInt()
            }
            orientation = LinearLayout.VERTICAL
        }
        name = view.findViewById<TextView?>(R.id.tv_play_name)?.apply {
            // The click is wrapped in the interceptor under "name_click", so the base block
            // decides whether onClick runs.
            setOnClickListener { interceptor("name_click") { onClick() } }
        }
        desc = view.findViewById(R.id.tv_desc)
        tagsll = view.findViewById(R.id.ll_tags)
        // This replaces the 272dp description width from createLinearLayout. On a 1080px screen at
        // density 3, showTag gives 1080 - 48 - 216 - 96 = 720px, and 816px without it.
        var width = ScreenUtils.getScreenWidth(parent.context)
        val descParams = desc?.layoutParams
        descParams?.width = if (showTag) {
            width - dpToPx(16).toInt() - dpToPx(72).toInt() - dpToPx(32).toInt()
        } else {
            width - dpToPx(16).toInt() - dpToPx(72).toInt()
        }
        desc?.layoutParams = descParams
        return view
    }

    override fun createAsync(): Boolean = true

    @SuppressLint("CheckResult")
    override fun onViewCreated() {
        super.onViewCreated()
        getObservable("clear_screen", Boolean::class.java).subscribe {
            if (it) {
                // Clearing the screen always hides the overlay. Restoring it shows the overlay
                // only when not in immersive state.
                getView()?.visibility = View.INVISIBLE
            } else {
                if (!PlayImmerseLBlock.isImmerseState()) {
                    getView()?.visibility = View.VISIBLE
                }
            }
        }
        // Unlike clear_screen, leaving immersive state shows the overlay without checking the
        // clear-screen flag.
        getObservable("immerse_state_change", Boolean::class.java).subscribe {
            if (it) {
                getView()?.visibility = View.INVISIBLE
            } else {
                getView()?.visibility = View.VISIBLE
            }
        }
        // Only a true bind event refills the views; false is ignored.
        getObservable("view_holder_bind", Boolean::class.java).subscribe {
            if (it) {
                initView()
            }
        }
        getObservable("is_attach_from_window", Boolean::class.java).subscribe { it ->
            if (it) {
                // On reattach the description is collapsed again, and visibility follows immersion
                // alone, ignoring any clear-screen state.
                desc?.setCollapsed(true)
                // 恢复显隐只需要考虑是否是沉浸式
                if (PlayImmerseLBlock.isImmerseState()) {
                    getView()?.invisible()
                } else {
                    getView()?.visible()
                }
            }
        }
    }

    /**
     * Sends a click event to the view from getTrackView, with video base info, position and
     * optional content. putIfAbsent keeps any key already set by putVideoBaseInfo. No event is
     * sent when no track view is found.
     */
    fun track(content: String? = null, position: String) {
        getTrackView(this)?.let {
            TrackUtils.track(it, clickEventName(getFragment() as? EvaFragment), JSONObject().putVideoBaseInfo(this).apply {
                putIfAbsent("position", position)
                content?.let { putIfAbsent("content", it) }
                // Only these three positions add request_id, taken from the model's chainId.
                if (position == "观看完整短剧" || position == "点赞" || position == "追剧") {
                    getData(VideoModel::class.java)?.let { data ->
                        val model = data as? ExternalVideoModel ?: return
                        putIfAbsent("request_id", model.chainId)
                    }
                }
            })
        }
    }
}
