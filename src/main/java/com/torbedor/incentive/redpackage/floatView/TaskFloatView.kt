package com.torbedor.incentive.redpackage.floatView

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.floatView.coinTask.SlideUpTaskManager

/**
 * The coin and the gold float: a draggable float on the right, kept at one saved place (they
 * never show together), with the slide-up task line and a pop bubble under it.
 */
abstract class TaskFloatView(context: Context) : BaseFloatView(context) {
    private var slideUpLl: View? = null
    private var slideUpTv: TextView? = null

    /** The float's layout; it includes float_task_extras. */
    abstract fun getLayoutId(): Int

    /** Binds the float's own views of [view]. */
    abstract fun bindViews(view: View)

    override fun getChildView(): View {
        val view = LayoutInflater.from(context).inflate(getLayoutId(), null)
        slideUpLl = view.findViewById(R.id.ll_slide_up)
        slideUpTv = view.findViewById(R.id.tv_slide_up)
        slideTvTimer = view.findViewById(R.id.slide_tv_timer)
        slideTvTag = view.findViewById(R.id.slide_tv_tag)
        popLl = view.findViewById(R.id.pop_ll)
        popTvTop = view.findViewById(R.id.pop_tv_top)
        popTvBottom = view.findViewById(R.id.pop_tv_bottom)
        slideUpLl?.setOnClickListener { onFloatClickListener?.onSlideUpClick(it) }
        bindViews(view)
        return view
    }

    override fun getFloatViewPosition(mode: Int): Rect {
        orientation = mode
        val key = if (mode == Configuration.ORIENTATION_PORTRAIT) ORIENTATION_PORTRAIT else ORIENTATION_LANDSCAPE
        val top = if (mode == Configuration.ORIENTATION_PORTRAIT) topPortrait else dp2px(75f)
        val saved = if (isEnableDrag) MMKV.mmkvWithID(MMKV_CONFIG_NAME, Context.MODE_PRIVATE).decodeParcelable(key, Rect::class.java) else null
        return saved ?: Rect(screenWidth - DEFAULT_MARGIN - DEFAULT_WIDTH, top, screenWidth - DEFAULT_MARGIN, -1)
    }

    override fun saveFloatViewPosition(position: Rect) {
        if (!isEnableDrag) return
        val key = if (orientation == Configuration.ORIENTATION_PORTRAIT) ORIENTATION_PORTRAIT else ORIENTATION_LANDSCAPE
        MMKV.mmkvWithID(MMKV_CONFIG_NAME, Context.MODE_PRIVATE).encode(key, position)
    }

    override fun show() {
        isEnableDrag = !isCanNotDrag
        setLayoutParamsWhenShow()
        super.show()
    }

    fun showSlideUp() {
        if (SlideUpTaskManager.currentTask == null) return
        setShowData()
        slideUpLl?.visibility = View.VISIBLE
    }

    fun hideSlideUp() {
        slideUpLl?.visibility = View.GONE
    }

    /** The slide-up line for the stage in progress: its title, seconds per video and videos left. */
    fun setShowData() {
        val task = SlideUpTaskManager.currentTask ?: return hideSlideUp()
        slideUpTv?.text = task.title.ifEmpty { context.getString(R.string.float_slide_up) }
        setCountDownTimer(SlideUpTaskManager.timeLimit)
        setTagCount(SlideUpTaskManager.leftCount())
    }

    /** The slide-up stage is done and its reward is on the way. */
    open fun setRewarding() {
        slideUpTv?.text = "领取中"
        slideTvTimer?.visibility = View.GONE
        slideTvTag?.visibility = View.GONE
    }

    /** Shows the pop bubble with [top] over [bottom]. */
    fun showPop(top: String, bottom: String) {
        popTvTop?.text = top
        popTvBottom?.text = bottom
        popLl?.visibility = View.VISIBLE
    }

    fun hidePop() {
        popLl?.visibility = View.GONE
    }

    abstract fun reset()
}
