/*
 * A draggable floating badge built on FrameLayout that positions itself through its
 * FrameLayout.LayoutParams margins inside the bounds given by saveRect. dispatchTouchEvent follows
 * a touch from down to up: it moves the view while the finger drags, treats a still touch as a
 * throttled tap, and after a drag calls adsorbLeftAndRight. That call snaps the view to the right
 * edge, picks a top that keeps clear of the related floats, animates there and saves the result.
 * show() posts ensureNoOverlapWithOthers, which pushes related floats away from this one.
 * Subclasses supply the child view, name, inset, bounds and position storage.
 */
package com.torbedor.incentive.redpackage.floatView

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.cash.CashFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashFloatView
import com.torbedor.incentive.redpackage.cash.CashNumFloatManagerProxy
import com.torbedor.incentive.redpackage.cash.CashNumFloatView
import com.torbedor.incentive.redpackage.floatView.coinTask.SlideUpTaskManager
import com.torbedor.incentive.redpackage.goldegg.utils.Util
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.LOG
import com.torbedor.utils.extension.dpToPx

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 可以拖动的悬浮View
 */
abstract class BaseFloatView : FrameLayout {
    /**
     * Raw screen coordinates from the last ACTION_DOWN. mLastX/mLastY also move forward after each
     * applied move, so each move delta counts from the last applied point.
     */
    private var mStartX = 0
    private var mStartY = 0
    private var mLastX = 0
    private var mLastY = 0
    /**
     * Captured in a post() from initView, after the first layout pass has given the view a real
     * size.
     */
    private var mViewWidth = 0
    private var mViewHeight = 0
    var mEnableDrag = false
    private var mToolBarHeight = dp2px(56f)
    private var mOnFloatClickListener: OnFloatClickListener? = null
    private var onFloatMoveListener: OnFloatMoveListener? = null
    private var onFloatShow: OnFloatShow? = null
    private var mOnTaskListener: OnTaskListener? = null
    private var mDragDistance = 0.5
    /**
     * Set when a gesture travels more than 4 px on either axis. Cleared on ACTION_DOWN and
     * ACTION_UP, so on ACTION_UP it tells a drag apart from a tap.
     */
    var isMove = false
    val DEFAULT_WIDTH = dp2px(64f)
    val DEFAULT_MARGIN = dp2px(4f)
    /**
     * Time of the last tap accepted by isFastDoubleShake, in epoch milliseconds. It starts at 0,
     * so the first tap is always accepted.
     */
    private var lastClickTime: Long = 0
    /**
     * The running snap animation, if any. ACTION_DOWN cancels it so a new drag does not fight the
     * margins the animators are writing.
     */
    private var currentAnimatorSet: AnimatorSet? = null
    /**
     * The explicit JvmName on both accessors keeps their JVM signatures from clashing with the
     * hand-written getOrientation/setOrientation below. onConfigurationChanged updates the value,
     * and it selects which saved position is read.
     */
    var orientation = Configuration.ORIENTATION_PORTRAIT
        @JvmName("orientation") get
        @JvmName("orientation") set
    fun getOrientation() = orientation
    fun setOrientation(orientation: Int) { this.orientation = orientation }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // Lets children draw outside this view's own bounds.
        clipChildren = false
        initView()
    }

    abstract fun getChildView(): View
    /**
     * Called from the constructor, so getChildView() runs while the subclass is still being
     * constructed. The view starts as WRAP_CONTENT with a transparent background.
     */
    private fun initView() {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        addView(getChildView())
        setBackgroundColor(Color.TRANSPARENT)
        // Deferred until after layout; width and height are still 0 at this point.
        post {
            mViewWidth = width
            mViewHeight = height
        }
    }

    /**
     * 需要移动时，重写这个方法
     *
     * @param event
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With drag disabled, events reach the children untouched and no tap or snap logic runs.
        if (!isEnableDrag) {
            return super.dispatchTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Asks every ancestor, not only the direct parent, to stop intercepting this
                // gesture, so a scrolling container cannot take over the drag.
                var parent = parent
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true)
                    parent = parent.parent
                }
                currentAnimatorSet?.let {
                    if (it.isRunning) {
                        it.cancel()
                        currentAnimatorSet = null
                    }
                }
                mLastX = event.rawX.toInt()
                mStartX = mLastX
                mLastY = event.rawY.toInt()
                mStartY = mLastY
                isMove = false
            }

            MotionEvent.ACTION_MOVE -> {
                val moveX = event.rawX.toInt() - mLastX
                val moveY = event.rawY.toInt() - mLastY
                // Once true, this stays true for the rest of the gesture. Because mLastX/mLastY
                // are not updated below the threshold, small deltas add up: a move of 3 px and
                // then 2 px more on X starts the drag at 5 px.
                if (!isMove) isMove = abs(moveX) > 4 || abs(moveY) > 4
                if (isMove) {
                    onFloatMoveListener?.onBeginMove()
                    // Shifts the current frame by the delta, then pins the right edge, top and
                    // bottom inside saveRect. When an edge is pinned, the opposite coordinate is
                    // recomputed from width or height so the size stays the same. Example: with
                    // saveRect.right = 1000 and width = 200, a proposed left of 850 gives right
                    // 1050, which is pinned to 1000, and left becomes 800.
                    var left = left + moveX
                    var top = top + moveY
                    var right = width + left
                    if (right > saveRect.right) {
                        right = saveRect.right
                        left = right - width
                    }
                    if (top < saveRect.top) {
                        top = saveRect.top
                    }
                    var bottom = height + top
                    if (bottom > saveRect.bottom) {
                        bottom = saveRect.bottom
                        top = bottom - height
                    }
                    // layout() moves the view at once for visual feedback. Updating the margins on
                    // the next line keeps the position when the parent lays out again.
                    layout(left, top, right, bottom)
                    layoutParams = createLayoutParams(this.left, this.top)
                    mLastX = event.rawX.toInt()
                    mLastY = event.rawY.toInt()
                }
            }

            MotionEvent.ACTION_UP -> {
                // Writes the final frame into the margins before deciding between snapping and a
                // tap.
                layoutParams = createLayoutParams(left, top)
                if (isMove) {
                    adsorbLeftAndRight()
                } else {
                    // A touch without movement counts as a tap, but onClick fires at most once per
                    // second (see isFastDoubleShake).
                    if (isFastDoubleShake()) {
                        mOnFloatClickListener?.onClick(this)
                    }
                }
                isMove = false
            }
        }
        // The event is always dispatched on as well, so children still get every touch event
        // during a drag.
        return super.dispatchTouchEvent(event)
    }

    /**
     * Changes the existing params object in place and returns it. Passing -1 for either value
     * leaves that margin as it is, which lets the two snap animators each write only their own
     * axis. Assigning the result back to layoutParams is what triggers the relayout.
     */
    private fun createLayoutParams(left: Int, top: Int): LayoutParams {
        val r = layoutParams as LayoutParams
        if (left != -1) {
            r.leftMargin = left
        }
        if (top != -1) {
            r.topMargin = top
        }
        return r
    }


    /**
     * Clamps the requested top to the range [saveRect.top, safeMaxTop] and applies it. Example:
     * screen height 2400 px at density 3 gives limitY = 2400 − 1017 = 1383. With height 192 and
     * saveRect.bottom 1764, maxTop = min(1572, 1191) = 1191. Taking max with rect.top keeps the
     * range non-empty, which coerceIn requires. ensureNoOverlapWithOthers calls this with save =
     * false, so moving another float does not overwrite that float's stored position.
     */
    open fun applyPositionTop(top: Int, save: Boolean = true) {
        val fl = layoutParams as? android.widget.FrameLayout.LayoutParams ?: return
        val rect = saveRect
        val limitY = getScreenHeight() - dp2px(minDistanceFromBottomDp)
        val maxTopByBottomLimit =
            if (limitY > 0) min(rect.bottom - height, limitY - height) else rect.bottom - height
        val safeMaxTop = max(rect.top, maxTopByBottomLimit)
        val clampedTop = top.coerceIn(rect.top, safeMaxTop)
        val beforeTop = fl.topMargin
        fl.topMargin = clampedTop
        layoutParams = fl
        LOG.I(
            TAG_OVERLAP,
            "applyPositionTop name=${getFloatName()} top=$top clampedTop=$clampedTop prevTop=$beforeTop save=$save maxTop=$maxTopByBottomLimit safeMaxTop=$safeMaxTop"
        )
        if (save) {
            // Only the top of the stored position for the current orientation changes; the current
            // left margin is passed along with it.
            val position = getFloatViewPosition(orientation)
            position.top = clampedTop
            saveFloatViewPosition(position, fl.leftMargin)
        }
    }

    /**
     * Vertical clearance kept between the effective ranges of any two floats, converted to pixels
     * through dp2px.
     */
    private val minGapBetweenFloatsDp = 16f

    /**
     * 底部安全区域的最小距离
     */
    private val minDistanceFromBottomDp = 339f

    /**
     * 根据自身位置与其它挂件重合情况，调整**相关**挂件位置，确保不重合。
     * 显示后调用，只处理与当前挂件有重合的其它挂件，不改动其余挂件。
     */
    protected open fun ensureNoOverlapWithOthers() {
        // Runs only when visible, attached to an Activity context and laid out; show() posts it so
        // that height is already measured.
        if (visibility != View.VISIBLE) return
        val activity = context as? Activity ?: return
        val myLp = layoutParams as? LayoutParams ?: return
        val myTop = myLp.topMargin
        if (height <= 0) {
            LOG.I(TAG_OVERLAP, "ensureNoOverlap caller=${getFloatName()} skip: height<=0")
            return
        }

        val myBottom = myTop + height
        val others = getOtherRelatedFloatViews(activity)
        LOG.I(
            TAG_OVERLAP,
            "ensureNoOverlap caller=${getFloatName()} myTop=$myTop myBottom=$myBottom others=${others.map { it.getFloatName() }}"
        )
        logFloatBounds("ensureNoOverlap[self]", this)
        val gap = dp2px(minGapBetweenFloatsDp)
        // Effective ranges drop getInsetPx() pixels from each end. Every overlap test here grows
        // them by gap on one side, so two floats count as overlapping when they are less than gap
        // apart.
        val (myEffTop, myEffBottom) = getEffectiveVerticalRange(this, myTop)
        for (other in others) {
            if (other == this || !other.isShown || other.height <= 0) continue
            val oLp = other.layoutParams as? LayoutParams ?: continue
            val oTop = oLp.topMargin
            val oBottom = oTop + other.height
            val (oEffTop, oEffBottom) = getEffectiveVerticalRange(other, oTop)

            val overlap =
                myEffBottom + gap > oEffTop && myEffTop < oEffBottom + gap

            logFloatBounds("ensureNoOverlap[other]", other)
            if (overlap) {
                LOG.I(
                    TAG_OVERLAP,
                    "ensureNoOverlap OVERLAP: caller=${getFloatName()} vs other=${other.getFloatName()} myTop=$myTop myBottom=$myBottom otherTop=$oTop otherBottom=$oBottom"
                )
            }
            // A float that lies entirely above this one's layout top is left alone, so this pass
            // only pushes down, or resolves, the floats at or below it.
            if (!overlap || myTop >= oBottom) continue
            val limitY = getScreenHeight() - dp2px(minDistanceFromBottomDp)
            val saveRect = other.saveRect
            // The other float's bottom limit is the lower of its own saveRect.bottom and the
            // screen-height limit.
            val otherMaxTop =
                if (limitY > 0) min(saveRect.bottom, limitY) else saveRect.bottom
            // 优先把 other 移到自身下方，放不下时移到自身上方
            var newTop = myEffBottom + gap - other.getInsetPx()
            if (newTop + other.height > otherMaxTop) {
                // This mirrors the case above: the other float's effective bottom ends up gap
                // above this one's effective top. It falls back to saveRect.top when that would go
                // higher than its bounds.
                val above = myEffTop - gap - other.height + other.getInsetPx()
                newTop = if (above >= saveRect.top) above else saveRect.top
            }
            // The coerceAtLeast keeps the clamp range valid when the other float is taller than
            // the space it has.
            val saveRectMaxTop = (otherMaxTop - other.height).coerceAtLeast(saveRect.top)
            newTop = newTop.coerceIn(saveRect.top, saveRectMaxTop)
            // 当 other 也和其它挂件重合时，几何移动可能把它移到另一个挂件上，需再解决一次
            val others2 =
                others.filter { it != other && it.isShown && it.height > 0 } + listOf(this)
            newTop = resolveOverlapWithRest(other, newTop, others2, gap, otherMaxTop)
            LOG.I(
                TAG_OVERLAP,
                "ensureNoOverlap move other=${other.getFloatName()} to newTop=$newTop (caller=${getFloatName()})"
            )
            // save = false: a float moved by this pass keeps its stored position unchanged.
            other.applyPositionTop(newTop, save = false)
        }
    }

    /**
     * Debug logging of a float's visibility, height and margin-based bounds under the overlap tag.
     */
    private fun logFloatBounds(tag: String, view: BaseFloatView) {
        val lp = view.layoutParams as? LayoutParams ?: return
        val name = view.getFloatName()
        val top = lp.topMargin
        val bottom = top + view.height
        val left = lp.leftMargin
        LOG.I(
            TAG_OVERLAP,
            "$tag name=$name visibility=${view.visibility} isShown=${view.isShown} height=${view.height} top=$top bottom=$bottom left=$left"
        )
    }

    /**
     * Returns true if view, placed at layoutTop, would come within gapPx of any float in others.
     * It uses the same grown-range test as the other overlap code. The caller leaves view out of
     * others.
     */
    private fun overlapsAnyEffective(
        view: BaseFloatView,
        layoutTop: Int,
        others: List<BaseFloatView>,
        gapPx: Int
    ): Boolean {
        val (effTop, effBottom) = getEffectiveVerticalRange(view, layoutTop)
        for (other in others) {
            val lp = other.layoutParams as? LayoutParams ?: continue
            val (oEffTop, oEffBottom) = getEffectiveVerticalRange(other, lp.topMargin)
            if (effBottom + gapPx > oEffTop && effTop < oEffBottom + gapPx) return true
        }
        return false
    }

    /**
     * 在 view 的可用范围内，把候选顶部位置移到与 others 都不重合的位置，最多迭代 8 轮。
     */
    private fun resolveOverlapWithRest(
        view: BaseFloatView,
        candidateTop: Int,
        others: List<BaseFloatView>,
        gapPx: Int,
        effectiveBottom: Int
    ): Int {
        val minTop = view.saveRect.top
        // The top range of the moved view. coerceAtLeast keeps the range non-empty when the view
        // is taller than the space between its saveRect.top and effectiveBottom.
        val maxTop = (effectiveBottom - view.height).coerceAtLeast(minTop)
        var current = candidateTop.coerceIn(minTop, maxTop)
        for (round in 0 until 8) {
            var changed = false
            for (other in others) {
                val (effTop, effBottom) = getEffectiveVerticalRange(view, current)
                val lp = other.layoutParams as? LayoutParams ?: continue
                val (oEffTop, oEffBottom) = getEffectiveVerticalRange(other, lp.topMargin)
                // Together with the check on the next lines, this is the grown-range overlap test
                // split in two, so belowLimit can be reused for the downward candidate.
                if (effBottom + gapPx > oEffTop) {
                    val belowLimit = oEffBottom + gapPx
                    if (effTop >= belowLimit) continue
                    var target = oEffTop - gapPx - view.height + view.getInsetPx()
                    val below = belowLimit - view.getInsetPx()
                    val aboveValid = target in minTop..maxTop
                    val belowValid = below in minTop..maxTop
                    // When both candidates fit, the one that does not collide with any float wins.
                    // If both collide, or neither does, the one closer to the original
                    // candidateTop wins, and ties go above. Example: candidateTop 600, target 400
                    // and below 700 are 200 and 100 away, so below is used.
                    if (aboveValid && belowValid) {
                        val aboveOverlaps = overlapsAnyEffective(view, target, others, gapPx)
                        val belowOverlaps = overlapsAnyEffective(view, below, others, gapPx)
                        val useBelow = if (!aboveOverlaps && !belowOverlaps) {
                            abs(target - candidateTop) > abs(below - candidateTop)
                        } else {
                            aboveOverlaps && (!belowOverlaps || abs(target - candidateTop) > abs(below - candidateTop))
                        }
                        if (useBelow) {
                            target = below
                        }
                    } else if (!aboveValid) {
                        // If the upward spot is out of range, the downward one is used when valid,
                        // otherwise the clamped upward value. If only the upward spot is valid,
                        // target stays as it is.
                        target = if (!belowValid) target.coerceIn(minTop, maxTop) else below
                    }
                    if (target != current) {
                        current = target.coerceIn(minTop, maxTop)
                        changed = true
                    }
                }
            }
            // A full pass with no move means every float was checked against the final candidate.
            if (!changed) {
                return current.coerceIn(minTop, maxTop)
            }
        }
        return current.coerceIn(minTop, maxTop)
    }


    /**
     * 松手后吸附到右侧，并在竖直方向上避开其它相关挂件
     */
    private fun adsorbLeftAndRight() {
        // The view always snaps to the right side of saveRect; only the vertical position is
        // searched.
        val targetLeft = saveRect.right - width
        var lastY = top
        if (targetLeft != saveRect.left) {
            val limitY = getScreenHeight() - dp2px(minDistanceFromBottomDp)
            val rect = saveRect
            val validTopMin = rect.top
            // The highest allowed top also keeps the bottom above the screen-height limit, like
            // applyPositionTop.
            val validTopMax =
                if (limitY != -1) min(rect.bottom - height, limitY - height) else rect.bottom - height
            if (limitY != -1) {
                val currentTop = top
                val others = (context as? Activity)?.let { activity ->
                    getOtherRelatedFloatViews(activity).filter { it != this && it.isShown && it.height > 0 }
                } ?: emptyList()
                // Same trimming as getEffectiveVerticalRange, except that a range that collapses
                // is dropped here instead of turning into a 1 px range.
                val otherEffRanges = others.mapNotNull { other ->
                    val lp = other.layoutParams as? LayoutParams ?: return@mapNotNull null
                    val oTop = lp.topMargin
                    val oBottom = oTop + other.height
                    val inset = other.getInsetPx()
                    val effTop = min(oTop + inset, oBottom - inset)
                    val effBottom = max(oBottom - inset, oTop + inset)
                    if (effTop < effBottom) Triple(other.getFloatName(), effTop, effBottom) else null
                }
                val otherRanges = otherEffRanges.map { (_, effTop, effBottom) -> effTop to effBottom }
                val gap = dp2px(minGapBetweenFloatsDp)
                val myInset = getInsetPx()
                // This is the effective height of this view as seen by
                // findNearestNonOverlappingTop, kept at least 1. Only one inset is subtracted.
                val myHeight = (height - myInset).coerceAtLeast(1)
                val (myEffTop, myEffBottom) = getEffectiveVerticalRange(this, currentTop)
                // The logging block and the later loop only report overlaps; they do not change
                // lastY.
                LOG.I(
                    TAG_OVERLAP,
                    "adsorbLeftAndRight[松手重合判断] caller=${getFloatName()} currentTop=$currentTop validTopMin=$validTopMin validTopMax=$validTopMax gapPx=$gap myEffTop=$myEffTop myEffBottom=$myEffBottom"
                )
                for ((name, effTop, effBottom) in otherEffRanges) {
                    val overlaps = myEffBottom + gap > effTop && myEffTop < effBottom + gap
                    LOG.I(
                        TAG_OVERLAP,
                        "adsorbLeftAndRight[松手与其它挂件] other=$name effTop=$effTop effBottom=$effBottom overlaps=$overlaps (caller=${getFloatName()})"
                    )
                }
                // Stays at the current top when it is already clear; otherwise moves to the
                // nearest top inside the valid range that clears every other float.
                lastY = findNearestNonOverlappingTop(
                    currentTop, myHeight, gap, myInset, validTopMin, validTopMax, otherRanges
                )
                val (newEffTop, newEffBottom) = getEffectiveVerticalRange(this, lastY)
                LOG.I(
                    TAG_OVERLAP,
                    "adsorbLeftAndRight[松手结果] caller=${getFloatName()} currentTop=$currentTop lastY=$lastY myEffTop=$newEffTop myEffBottom=$newEffBottom"
                )
                // The result is checked again against each other float, and any remaining overlap
                // is logged as an error.
                for ((name, effTop, effBottom) in otherEffRanges) {
                    if (newEffBottom + gap > effTop && newEffTop < effBottom + gap) {
                        LOG.E(
                            TAG_OVERLAP,
                            "adsorbLeftAndRight[松手后仍重合] caller=${getFloatName()} lastY=$lastY vs other=$name effTop=$effTop effBottom=$effBottom (myEffTop=$newEffTop myEffBottom=$newEffBottom)"
                        )
                    }
                }
            } else {
                lastY = top
            }
        }
        // 拉回动画：Left
        val valueAnimator = ValueAnimator.ofInt(left, targetLeft)
        valueAnimator.duration = 300
        valueAnimator.repeatCount = 0
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int
                // With no vertical move, each frame also writes the current top. Otherwise -1
                // leaves topMargin to the second animator.
                layoutParams = createLayoutParams(
                    value, if (lastY == top) top else -1
                )
            }
        })
        if (lastY != top) { // 拉回动画：Top
            val valueAnimator2 = ValueAnimator.ofInt(top, lastY)
            valueAnimator2.duration = 300
            valueAnimator2.repeatCount = 0
            valueAnimator2.interpolator = DecelerateInterpolator()
            valueAnimator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Int
                    layoutParams = createLayoutParams(
                        -1, value
                    )
                }
            })
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(valueAnimator, valueAnimator2)
            currentAnimatorSet = animatorSet
            animatorSet.start()
        } else {
            // Held in a set too, so a touch-down can cancel it.
            currentAnimatorSet = AnimatorSet().apply { play(valueAnimator) }
            currentAnimatorSet?.start()
        }
        // The final position is saved right away, before the animation ends. The stored left is
        // saveRect.right minus 64dp, the same number as DEFAULT_WIDTH; the right and bottom fields
        // are -1. targetLeft is passed as the left margin.
        saveFloatViewPosition(
            Rect(saveRect.right - dp2px(64f), lastY, -1, -1),
            targetLeft
        )
    }

    /**
     * Works in top coordinates. Each other range [oT, oB] rules out tops from oT − myHeight − gap
     * + 1 to oB + gap − inset − 1. The ruled-out intervals are merged, the allowed intervals are
     * their complement inside [validTopMin, validTopMax], and the nearest allowed top wins.
     * Example: valid [300,1200], one other [600,800], myHeight 150, gap 48, inset 0 rules out
     * [403,847]. That leaves [300,402] and [848,1200], and currentTop 500 resolves to 402.
     */
    private fun findNearestNonOverlappingTop(
        currentTop: Int,
        myHeight: Int,
        gapPx: Int,
        myInsetPx: Int,
        validTopMin: Int,
        validTopMax: Int,
        otherRanges: List<Pair<Int, Int>>
    ): Int {
        // An empty valid range cannot be searched, so its lower end is returned as it is.
        if (validTopMin > validTopMax) {
            LOG.I(TAG_OVERLAP, "findNearestNonOverlappingTop validTopMin($validTopMin)>validTopMax($validTopMax), return=$validTopMin")
            return validTopMin
        }
        val forbidden = otherRanges.map { (otherTop, otherBottom) ->
            val forbiddenMin = (otherTop - myHeight - gapPx + 1).coerceIn(validTopMin, validTopMax)
            val forbiddenMax = (otherBottom + gapPx - myInsetPx - 1).coerceIn(validTopMin, validTopMax)
            // After clamping, a ruled-out interval whose ends have crossed shrinks to the single
            // point forbiddenMin.
            if (forbiddenMin <= forbiddenMax) Pair(forbiddenMin, forbiddenMax) else Pair(forbiddenMin, forbiddenMin)
        }.filter { it.first <= it.second }
        if (forbidden.isEmpty()) {
            val r = currentTop.coerceIn(validTopMin, validTopMax)
            LOG.I(TAG_OVERLAP, "findNearestNonOverlappingTop forbidden.isEmpty return=$r")
            return r
        }
        // Sorted by start and merged where they overlap. Intervals that are merely next to each
        // other stay separate but leave no gap between them in the next step.
        val forbiddenMerged = forbidden.sortedBy { it.first }.fold(mutableListOf<Pair<Int, Int>>()) { acc, (a, b) ->
            if (acc.isEmpty()) acc.add(Pair(a, b))
            else {
                val last = acc.last()
                if (a <= last.second) acc[acc.lastIndex] = Pair(last.first, maxOf(last.second, b))
                else acc.add(Pair(a, b))
            }
            acc
        }
        val allowedMerged = mutableListOf<Pair<Int, Int>>()
        var start = validTopMin
        for ((a, b) in forbiddenMerged) {
            // start is the first top not yet known to be ruled out; each gap before a ruled-out
            // interval becomes an allowed interval.
            if (start < a) allowedMerged.add(Pair(start, a - 1))
            start = maxOf(start, b + 1)
        }
        if (start <= validTopMax) allowedMerged.add(Pair(start, validTopMax))
        if (allowedMerged.isEmpty()) {
            // When no top in range is free, the view is placed above the highest other float,
            // outside the valid range if needed, but never above 0.
            val aboveAll = otherRanges.minOf { it.first - myHeight - gapPx }
            val r = aboveAll.coerceAtLeast(0)
            LOG.I(TAG_OVERLAP, "findNearestNonOverlappingTop allowed.isEmpty aboveAll=$aboveAll return=$r (validTopMin=$validTopMin)")
            return r
        }
        // A top that is already free is kept, so a released float does not move when it is clear.
        if (allowedMerged.any { currentTop in it.first..it.second }) {
            LOG.I(TAG_OVERLAP, "findNearestNonOverlappingTop currentTop=$currentTop in allowed -> no move, allowed=$allowedMerged")
            return currentTop
        }
        var best = allowedMerged.first().first
        var bestDist = abs(currentTop - best)
        for ((a, b) in allowedMerged) {
            // For an interval below currentTop its last value is the closest point; otherwise its
            // first value is.
            val pt = if (currentTop < a) a else b
            val d = abs(currentTop - pt)
            if (d < bestDist) { bestDist = d; best = pt }
        }
        LOG.I(TAG_OVERLAP, "findNearestNonOverlappingTop currentTop=$currentTop -> result=$best (allowed=$allowedMerged)")
        return best
    }

    /**
     * 挂件在指定 layoutTop 时，上下边按（高度-缩进）得到的有效触碰区间 [effTop, effBottom]，区间为空时退化为 [layoutTop, layoutTop + 1]。
     */
    private fun getEffectiveVerticalRange(view: BaseFloatView, layoutTop: Int): Pair<Int, Int> {
        val h = view.height.coerceAtLeast(0)
        val inset = view.getInsetPx()
        val top2 = layoutTop + inset
        val bottom2 = layoutTop + h - inset
        val effTop = minOf(top2, bottom2)
        val effBottom = bottom2.coerceAtLeast(top2)
        return if (effTop >= effBottom) layoutTop to layoutTop + 1 else effTop to effBottom
    }


    /**
     * 与当前挂件需要互相避让的其它挂件
     */
    protected open fun getOtherRelatedFloatViews(activity: Activity): List<BaseFloatView> {
        return if (this is CashFloatView) {
            listOfNotNull(
                FloatManagerProxy.getFloatView(activity),
                CashNumFloatManagerProxy.getFloatView(activity),
            )
        } else if (this is CashNumFloatView) {
            listOfNotNull(
                FloatManagerProxy.getFloatView(activity),
                CashFloatManagerProxy.getFloatView(activity),
            )
        } else {
            listOfNotNull(
                CashFloatManagerProxy.getFloatView(activity),
                CashNumFloatManagerProxy.getFloatView(activity),
            )
        }
    }


    fun setCountDownTimer(countDown: Int) {
        // A timeLimit of 1 or less hides the timer whatever countDown is; otherwise only 0 hides
        // it, and any other value is shown followed by 秒.
        if (SlideUpTaskManager.timeLimit <= 1) {
            slideTvTimer?.visibility = View.GONE
            return
        }
        if (countDown == 0) {
            slideTvTimer?.visibility = View.GONE
        } else {
            slideTvTimer?.visibility = View.VISIBLE
            slideTvTimer?.text = StringBuilder().append(countDown).append("秒").toString()
        }
    }

    fun setTagCount(count: Int) {
        // Hidden when the task manager turns tags off or count is not positive; otherwise the
        // count is shown followed by 笔.
        if (!SlideUpTaskManager.isShowTag()) {
            slideTvTag?.visibility = View.GONE
            return
        }
        if (count <= 0) {
            slideTvTag?.visibility = View.GONE
        } else {
            slideTvTag?.visibility = View.VISIBLE
            slideTvTag?.text = StringBuilder().append(count).append("笔").toString()
        }
    }

    fun setDragDistance(distance: Double) {
        mDragDistance = distance
    }

    val onFloatClickListener: OnFloatClickListener?
        get() = mOnFloatClickListener

    open fun setOnFloatClickListener(onFloatClickListener: OnFloatClickListener) {
        mOnFloatClickListener = onFloatClickListener
    }

    /** A listener of taps on the float only; a tap on its slide-up line does nothing. */
    fun setOnFloatClickListener(onClick: (View) -> Unit) = setOnFloatClickListener(object : OnFloatClickListener {
        override fun onClick(layout: View) = onClick(layout)
        override fun onSlideUpClick(layout: View) {}
    })

    val onTaskListener: OnTaskListener?
        get() = mOnTaskListener

    fun setOnTaskListener(onTaskListener: OnTaskListener) {
        mOnTaskListener = onTaskListener
    }

    fun setOnFloatMoveListener(onFloatMoveListener: OnFloatMoveListener) {
        this.onFloatMoveListener = onFloatMoveListener
    }

    fun setOnFloatShowListener(onFloatShow: OnFloatShow) {
        this.onFloatShow = onFloatShow
    }

    /**
     * The JvmName keeps this property's getter and setter from clashing with the explicit
     * isEnableDrag() and setEnableDrag() functions.
     */
    var isEnableDrag: Boolean
        @JvmName("enableDrag") get() = mEnableDrag
        @JvmName("enableDrag") set(value) = setEnableDrag(value)
    fun isEnableDrag() = mEnableDrag

    /**
     * Sends the current click listener through the open setter again, so a subclass that overrides
     * it can re-wire click handling for the new drag mode.
     */
    fun setEnableDrag(isEnable: Boolean) {
        mEnableDrag = isEnable
        if (mOnFloatClickListener != null) {
            setOnFloatClickListener(mOnFloatClickListener!!)
        }
    }

    /**
     * The result is truncated, not rounded: 56dp at density 2.75 gives 154 px.
     */
    fun dp2px(dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    val screenWidth: Int @JvmName("screenWidth") get() = getScreenWidth()
    /**
     * Returns 0 when the context is not an Activity, because a new DisplayMetrics starts with zero
     * fields.
     */
    fun getScreenWidth(): Int {
        val outMetrics = DisplayMetrics()
        (context as? Activity)?.windowManager?.defaultDisplay?.getMetrics(outMetrics)
        return outMetrics.widthPixels
    }


    val saveRect: Rect @JvmName("saveRect") get() = getSaveRect()
    /**
     * Default drag bounds: 16dp from each side, top at 100dp and bottom at 588dp. Each call builds
     * a new Rect from the current screen width. Subclasses may override it.
     */
    open fun getSaveRect(): Rect = Rect(
            dp2px(16F),
            dp2px(100F),
            getScreenWidth() - dp2px(16F), dp2px(588F)
        )

    val topPortrait: Int @JvmName("topPortrait") get() = getTopPortrait()
    /**
     * Uses the top computed by isLowMertics on short screens and 100dp otherwise.
     */
    open fun getTopPortrait(): Int {
        val lowMertics = isLowMertics()
        if (lowMertics.first) {
            return lowMertics.second
        } else {

            return dp2px(100f)
        }
    }

    /**
     * Subtracts the tab bar, a 314dp bottom inset, the navigation and status bars, the float's
     * height (67dp taller when a slide-up task is active) and a 100dp task area from the screen
     * height. If less than 15dp is left, the screen counts as short. The top then works out to
     * leftover + task area − 15dp, with a floor of 15dp. Example: leftover −20 px, task area 300
     * px and 15dp = 45 px give 235.
     */
    private fun isLowMertics(): Pair<Boolean, Int> {
        var result = false

        val topInset = dpToPx(15).toInt()
        val bottomInset = dpToPx(314).toInt()
        var toolbarMinHeight = context.resources.getDimensionPixelSize(R.dimen.float_height)
        val taskViewHeight = dpToPx(100).toInt()
        if (isShowSlide()) {
            toolbarMinHeight += dpToPx(67).toInt()
        }
        val tabBarHeight = context.resources.getDimensionPixelSize(R.dimen.tab_bar_height)
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (context as? Activity)?.windowManager?.defaultDisplay?.getMetrics(metrics)
        var maxHeight = metrics.heightPixels - tabBarHeight
        maxHeight -= bottomInset
        val navigationBarHeight =
            Util.getNavigationBarHeight(ActivityStack.getInstance().topActivity, false)
        maxHeight =
            maxHeight - navigationBarHeight - Util.statusBarHeight - toolbarMinHeight - taskViewHeight
        var topPortrait = 0
        if (maxHeight < topInset) {
            result = true
            topPortrait = maxHeight + toolbarMinHeight + taskViewHeight - toolbarMinHeight - topInset

            if (topPortrait <= 0) {
                topPortrait = dpToPx(15).toInt()
            }
        }
        return Pair(first = result, second = topPortrait)
    }

    /**
     * Returns 0 when the context is not an Activity, for the same reason as getScreenWidth.
     */
    fun getScreenHeight(): Int {
        val outMetrics = DisplayMetrics()
        (context as? Activity)?.windowManager?.defaultDisplay?.getMetrics(outMetrics)
        return outMetrics.heightPixels
    }

    /**
     * The overlap check is posted so it runs after layout, once height is known;
     * ensureNoOverlapWithOthers skips a view whose height is still 0.
     */
    open fun show() {
        onFloatShow?.onShow()
        post {
            ensureNoOverlapWithOthers()
        }
    }

    open fun isAtDefaultPosition(): Boolean {
        return false
    }

    /**
     * Always reads the portrait position. A float saved at the left edge of saveRect is left
     * alone. Otherwise it snaps again if its saved top plus current height reaches below the
     * screen-height limit, and that snap also saves a new position.
     */
    fun refreshPosition() {
        val position = getFloatViewPosition(Configuration.ORIENTATION_PORTRAIT)
        if (position.left == saveRect.left) {
            return
        }
        val limitY = (getScreenHeight() - dp2px(minDistanceFromBottomDp))
        if (limitY != -1) {
            if (position.top + height > limitY) {
                adsorbLeftAndRight()
            }
        }
    }

    /**
     * 获取保存的悬浮框点位置
     */
    abstract fun getFloatViewPosition(mode: Int): Rect

    /**
     * 保存悬浮框点位置，若悬浮框位置相关参数变化需实现
     */
    abstract fun saveFloatViewPosition(position: Rect)
    /**
     * 保存悬浮框点位置，若悬浮框位置相关参数变化需实现
     */
    open fun saveFloatViewPosition(position: Rect, leftMargin: Int) {
        saveFloatViewPosition(position)
    }


    /***
     * 展示时方向调整
     */
    open fun setLayoutParamsWhenShow() {
        val params = layoutParams ?: return
        val layoutParam = params as LayoutParams
        if (!isEnableDrag) {
            if (layoutParam.gravity != Gravity.RIGHT) {
                val position = saveRect
                layoutParam.leftMargin = 0
                layoutParam.gravity = Gravity.RIGHT
                layoutParam.topMargin = position.top
                layoutParam.rightMargin = position.left
                layoutParam.width = dp2px(220F)
                layoutParams = layoutParam
            }
        } else {
            val floatViewPosition = getFloatViewPosition(orientation)
            if (layoutParam.topMargin != floatViewPosition.top ||
                layoutParam.leftMargin != floatViewPosition.left ||
                layoutParam.width != DEFAULT_WIDTH ||
                layoutParam.gravity != Gravity.TOP or Gravity.START
            ) {
                layoutParam.gravity = Gravity.TOP or Gravity.START
                layoutParam.topMargin = floatViewPosition.top
                layoutParam.leftMargin = floatViewPosition.left - dp2px(160F)
                layoutParam.rightMargin = 0
                layoutParam.width = dp2px(220F)
                layoutParams = layoutParam
            }
        }
    }


    /**
     * Returns true and records the time only when at least 1000 ms have passed since the last
     * accepted tap, or the clock has gone back. Rejected taps do not restart the window: taps at
     * 0, 600 and 1100 ms give true, false, true.
     */
    fun isFastDoubleShake(): Boolean {
        val time = System.currentTimeMillis()
        val timeD = time - lastClickTime
        if (0 < timeD && timeD < 1000) {
            return false
        }
        lastClickTime = time
        return true
    }

    abstract fun getFloatName(): String
    val floatName: String @JvmName("floatName") get() = getFloatName()
    /**
     * Pixels cut from both the top and bottom edges in every overlap calculation; 0 means the full
     * height counts.
     */
    open fun getInsetPx(): Int = 0

    val isCanNotDrag = false

    interface OnFloatClickListener {
        fun onClick(layout: View)

        fun onSlideUpClick(layout: View)
    }

    interface OnFloatMoveListener {
        fun onBeginMove()
    }

    interface OnTaskListener {
        fun uploadDuration()
    }

    interface OnFloatShow {
        fun onShow()
    }

    fun release() {
    }

    /**
     * 横竖屏变化
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        orientation =
            if (ActivityStack.getInstance().topActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                Configuration.ORIENTATION_PORTRAIT
            } else {
                Configuration.ORIENTATION_UNDEFINED
            }
    }


    /**
     * Views that are null until assigned; setCountDownTimer and setTagCount use safe calls and do
     * nothing while these are null.
     */
    var slideTvTimer: TextView? = null
    var slideTvTag: TextView? = null
    var tvDrawNum: TextView? = null
    var popLl: LinearLayout? = null
    var popTvBottom: TextView? = null
    var popTvProgress: LinearLayout? = null
    var popTvTop: TextView? = null
    var popTop: TextView? = null
    var popProgress: ProgressBar? = null

    open fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    }

    open fun onActivityResume() {
    }

    open fun canShow(): Boolean = true

    open fun hide() {}

    fun isShowSlide(): Boolean {
        return SlideUpTaskManager.getCurrentTask() != null
    }

    companion object {
        private const val TAG_OVERLAP: String = "FloatOverlap"

        const val ORIENTATION_LANDSCAPE_CASH_NUM: String = "landscape_cash_num"
        const val ORIENTATION_LANDSCAPE_CASH: String = "landscape_cash"
        const val ORIENTATION_PORTRAIT_CASH_NUM: String = "portrait_cash_num"
        const val ORIENTATION_PORTRAIT_CASH: String = "portrait_cash"

        /**
         * 横向保存位置
         */
        const val ORIENTATION_LANDSCAPE: String = "landscape"

        /**
         * 竖向保存位置
         */
        const val ORIENTATION_PORTRAIT: String = "portrait"

        /**
         * 保存位置数据的 MMKV 文件
         */
        const val MMKV_CONFIG_NAME: String = "float_view_position"
    }
}
