/*
 * Shows a saved cash amount as a small draggable floating badge, placed by default on the right
 * side in portrait below the cash float and the avatar float so the three do not overlap. On each
 * resume, loadMoneyInfo asks the provider for the balance and posts it to setSavedAmount, which
 * sets the coloured text, visibility and layout params and then queues overlap checks and exposure
 * tracking. Positions are read per orientation from MMKV when dragging is enabled, and otherwise
 * computed. The hasAmountResult flag, reset in show(), keeps the badge hidden until an amount
 * result arrives.
 */
package com.torbedor.incentive.redpackage.cash

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.tencent.mmkv.MMKV
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.putIfAbsent
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.theme.ThemeProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.floatView.BaseFloatView
import com.torbedor.incentive.redpackage.floatView.FloatManagerProxy
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.LOG
import kotlin.math.max
import org.json.JSONObject

class CashNumFloatView(context: Context) : BaseFloatView(context) {

    private var parentView: ViewGroup? = null
    private var cashNumLl: LinearLayout? = null
    private var tvCashNum: TextView? = null
    /**
     * Tints only the numeric part of the amount text.
     */
    private val amountColor = Color.parseColor("#07C160")
    /**
     * The default portrait top is capped so the badge stays at least this far above the bottom of
     * the screen, less its own estimated height.
     */
    private val minDistanceFromBottomDp = 339f

    /**
     * Last text shown. It stays null until a positive amount arrives, is used to skip repeated
     * updates, and is sent as the "content" tracking value.
     */
    private var savedAmountText: String? = null
    var lastViewTrack: IViewTrack? = null
        /**
         * The setter gets another JVM name so it does not clash with the explicit setLastViewTrack
         * below, which has the same JVM signature.
         */
        @JvmName("lastViewTrack") set
    fun setLastViewTrack(track: IViewTrack?) {
        lastViewTrack = track
    }
    /**
     * Throttles exposure events to at most one per 500 ms.
     */
    private var lastExposureTrackTime: Long = 0L
    /**
     * Reset in show() and set by setSavedAmount. The post in show() keeps the view GONE while it
     * is still false.
     */
    private var hasAmountResult = false

    override fun getInsetPx(): Int = dp2px(8f)

    /**
     * Stores nothing. Positions are saved only by the overload that also takes lastX.
     */
    override fun saveFloatViewPosition(rect: android.graphics.Rect) {

    }

    /**
     * Takes the lowest of three bottoms: the global default, the shown cash float and the shown
     * avatar float, each plus a 4dp gap. It then caps the result. Example at 3px/dp: top limit 100
     * gives global 376; cash float top 300 with height 594 gives 906; so coveredTop is 906. On a
     * 2400px screen, maxAllowed is 2400-1017=1383 and the cap is 1383-108=1275, so 906 is kept.
     */
    private fun getDefaultPortraitTop(): Int {
        // Without an Activity the other floats cannot be looked up, so only the global default is
        // used.
        val activity = context as? Activity ?: return getTopPortrait() + dp2px(92f)
        val defaultGap = dp2px(4f)
        val globalTop = getTopPortrait() + dp2px(92f)

        // 提现气泡
        val cashFloat = CashFloatManagerProxy.getFloatView(activity) as? CashFloatView
        val cashBottom = if (cashFloat != null && cashFloat.isShown) {
            // Prefers the live topMargin. It falls back to the view's computed portrait position
            // when the params are not FrameLayout params.
            val fpTop = (cashFloat.layoutParams as? FrameLayout.LayoutParams)?.topMargin
                ?: cashFloat.getFloatViewPosition(Configuration.ORIENTATION_PORTRAIT).top
            // Height is 0 before the first layout, so an estimate is used instead.
            val h = if (cashFloat.height > 0) cashFloat.height else getCashFloatEstimatedHeightPx()
            fpTop + h + defaultGap
        } else null

        // 红包型头像
        val avatarFloat = FloatManagerProxy.getFloatView(activity)
        val avatarBottom = if (avatarFloat != null && avatarFloat.isShown) {
            val fpTop = (avatarFloat.layoutParams as? FrameLayout.LayoutParams)?.topMargin
                ?: avatarFloat.getFloatViewPosition(Configuration.ORIENTATION_PORTRAIT).top
            val h = if (avatarFloat.height > 0) avatarFloat.height else getAvatarEstimatedHeightPx()
            fpTop + h + defaultGap
        } else null

        var coveredTop = globalTop
        if (cashBottom != null) coveredTop = max(coveredTop, cashBottom)
        if (avatarBottom != null) coveredTop = max(coveredTop, avatarBottom)
        val maxAllowed = getScreenHeight() - dp2px(minDistanceFromBottomDp)
        // A non-positive maxAllowed (screen shorter than 339dp) skips the cap. The cap itself is
        // floored at the portrait top limit.
        val limitedByMax = if (maxAllowed > 0) {
            coveredTop.coerceAtMost((maxAllowed - getCashNumEstimatedHeightPx()).coerceAtLeast(getTopPortrait()))
        } else {
            coveredTop
        }

        LOG.I(
            TAG_FLOAT_OVERLAP,
            "CashNumFloatView.getDefaultPortraitTop() top=$limitedByMax cashFloat.isShown=${cashFloat?.isShown} avatarShown=${avatarFloat?.isShown}"
        )

        return limitedByMax
    }

    /**
     * Its top and bottom bound the vertical range of restored portrait positions. Its top and left
     * also become the margins when dragging is disabled.
     */
    override fun getSaveRect(): Rect {
        val left = DEFAULT_MARGIN
        val top = getTopPortrait()
        val right = getScreenWidth()
        val bottom = dp2px(588f)
        return Rect(left, top, right, bottom)
    }

    override fun getChildView(): View {
        // The theme is set on the same context used for inflation, so the layout inflates under
        // the Material theme.
        ContextUtils.getContext()
            .setTheme(ThemeProvider.getInstance().getThemeIdByName("Theme_MaterialComponents"))
        val view = LayoutInflater.from(ContextUtils.getContext())
            .inflate(R.layout.cash_num_float_view, null)
        cashNumLl = view.findViewById(R.id.cash_num_ll)
        tvCashNum = view.findViewById(R.id.tv_cash_num)

        // Starts hidden until a positive amount arrives.
        setSavedAmount(null)

        return view
    }

    override fun getFloatViewPosition(orientation: Int): Rect {
        // Set first so later getOrientation calls (isAtDefaultPosition, save) match the requested
        // orientation.
        setOrientation(orientation)
        val rect = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            var r: Rect? = null
            // A saved rect is honoured only while dragging is enabled. Otherwise the computed
            // default is used.
            if (isEnableDrag()) {
                r = MMKV.mmkvWithID(KEY_FLOAT_POSITION, 0).decodeParcelable(
                    PORTRAIT_POSITION_CASH_NUM,
                    Rect::class.java
                )
                if (r != null) {
                    r = clampSavedPortraitRect(r)
                }
            }
            // Only left and top are read by setLayoutParamsWhenShow. Bottom is -1 in every rect
            // built here.
            r ?: defaultPortraitRectWithNoOverlap()
        } else {
            if (parentView == null) {
                // The parent is captured once so defaultLandscapeRect can use its width.
                if (parent is ViewGroup) {
                    parentView = parent as ViewGroup
                }
            }
            var r: Rect? = null
            if (isEnableDrag()) {
                r = MMKV.mmkvWithID(KEY_FLOAT_POSITION, 0).decodeParcelable(
                    LANDSCAPE_POSITION_CASH_NUM,
                    Rect::class.java
                )
            }
            r ?: defaultLandscapeRect()
        }
        return rect
    }

    /**
     * Keeps a restored position on screen. Left is clamped to [0, screenWidth-88dp], so with
     * 1080px width and 264px for 88dp, a saved left of 900 becomes 816. Top is clamped between the
     * save rect's top and its bottom minus the view height.
     */
    private fun clampSavedPortraitRect(saved: Rect): Rect {
        val saveRect = this.getSaveRect()
        val width = dp2px(88f)
        val maxLeft = (getScreenWidth() - width).coerceAtLeast(0)
        val safeLeft = saved.left.coerceIn(0, maxLeft)
        // Before layout the height is 0, so it is raised to 1 and maxTop sits just above the save
        // rect's bottom.
        val maxTop = saveRect.bottom - height.coerceAtLeast(1)
        val safeTop = saved.top.coerceIn(saveRect.top, maxTop)
        return Rect(safeLeft, safeTop, getScreenWidth(), -1)
    }

    private fun defaultLandscapeRect(): Rect {
        val parentWidth = parentView?.width ?: getScreenWidth()
        // Aligns to the parent's right edge, or to the screen width if no parent has been
        // captured.
        val defaultLeft = parentWidth - DEFAULT_WIDTH
        val defaultRect = Rect(defaultLeft, dp2px(140f), parentWidth, -1)
        return defaultRect
    }

    private fun defaultPortraitRectWithNoOverlap(): Rect {
        val defaultTop = getDefaultPortraitTop()
        val width = dp2px(88f)
        // A right-aligned slot 88dp wide.
        return Rect(getScreenWidth() - width, defaultTop, getScreenWidth(), -1)
    }

    // 竖屏右侧红包型头像默认高度（px），避免首次 show 时 height=0 判断不准确
    private fun getAvatarEstimatedHeightPx(): Int = dp2px(300f)
    /**
     * Used when the cash float has not been laid out yet.
     */
    private fun getCashFloatEstimatedHeightPx(): Int = dp2px(220f - 22f)
    /**
     * The badge's own height, used by the bottom cap in getDefaultPortraitTop.
     */
    private fun getCashNumEstimatedHeightPx(): Int = dp2px(38f - 2f)

    /**
     * Runs only while VISIBLE. In landscape, or when a portrait position has been saved, it defers
     * entirely to the base class. Otherwise it first moves the top to the computed default and
     * then also runs the base check.
     */
    override fun ensureNoOverlapWithOthers() {
        if (visibility != View.VISIBLE) {
            LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.ensureNoOverlapWithOthers() skip: visibility=$visibility (not VISIBLE)")
            return
        }
        val activity = context as? Activity ?: return

        // 诊断日志：输出三个悬浮窗位置
        logAllThreeFloatPositions("ensureNoOverlap.entry")

        LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.ensureNoOverlapWithOthers() entry orientation=${getOrientation()} isAtDefaultPosition=${isAtDefaultPosition()}")
        // 横屏：用原有逻辑
        if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.ensureNoOverlapWithOthers() delegate to super (landscape)")
            super.ensureNoOverlapWithOthers()
            return
        }

        // 竖屏且处于默认位置：直接校正到其它悬浮窗下方
        if (isAtDefaultPosition()) {
            val targetTop = getDefaultPortraitTop()
            val cashFloat = CashFloatManagerProxy.getFloatView(activity) as? CashFloatView
            LOG.I(TAG_FLOAT_OVERLAP,
                "CashNumFloatView.ensureNoOverlapWithOthers() cashFloat==null=${cashFloat == null} cashFloat.isShown=${cashFloat?.isShown} targetTop=$targetTop currentTopMargin=${(layoutParams as? FrameLayout.LayoutParams)?.topMargin}")
            applyPositionTop(targetTop, false)
        } else {
            LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.ensureNoOverlapWithOthers() delegate to super (!isAtDefaultPosition)")
            super.ensureNoOverlapWithOthers()
            return
        }

        super.ensureNoOverlapWithOthers()

        // 诊断日志：输出三个悬浮窗位置（调整后）
        logAllThreeFloatPositions("ensureNoOverlap.after")
    }

    // 未保存过位置即视为处于默认位置
    override fun isAtDefaultPosition(): Boolean {
        // A position counts as default when no MMKV entry exists for the current orientation.
        val savedExists = hasSavedPosition(getOrientation())
        return !savedExists
    }

    override fun getFloatName(): String = "cash_num_float_view_tag"

    override fun show() {
        LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.show() entry")
        hasAmountResult = false
        // Hidden before super.show() so nothing appears before an amount is known.
        visibility = View.GONE
        setEnableDrag(true)

        setLayoutParamsWhenShow()
        super.show()

        // Runs after queued messages, so an amount delivered in the meantime has already set
        // hasAmountResult and the view is not hidden again.
        post {
            if (!hasAmountResult) {
                visibility = View.GONE
                LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.show() post: keeping GONE hasAmountResult=false")
            }
            refreshPosition()
            LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.show() post done visibility=$visibility hasAmountResult=$hasAmountResult")
        }
    }

    fun loadMoneyInfo() {
        // Without a provider, nothing is loaded and the view keeps its current state.
        val provider = redPackageProviderOrNull() ?: return
        provider.getSavedCashAmount { balance ->
            post { setSavedAmount(balance) }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        super.onStateChanged(source, event)
        if (event == Lifecycle.Event.ON_RESUME) {
            // Reloading on every resume keeps the shown balance current.
            loadMoneyInfo()
        }
    }

    fun setSavedAmount(amount: String?) {
        LOG.I(
            TAG_FLOAT_OVERLAP,
            "CashNumFloatView.setSavedAmount entry amount=$amount visibility=$visibility hasAmountResult=$hasAmountResult"
        )
        hasAmountResult = true
        // Null or non-numeric input becomes 0 and hides the badge.
        val amountValue = amount?.toFloatOrNull() ?: 0f
        if (amountValue > 0f) {
            val content = "已存${amount}元"
            // The same text that is already visible skips re-layout and re-tracking.
            if (savedAmountText == content && visibility == View.VISIBLE) return
            savedAmountText = content

            val spannableString = SpannableString(content)
            // Colours only the number between the two-character prefix and the final character.
            // For "12.50" the content length is 8, so the span [2,7) covers "12.50".
            spannableString.setSpan(ForegroundColorSpan(amountColor), 2, content.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            tvCashNum?.text = spannableString
            setEnableDrag(true)
            setLayoutParamsWhenShow()
            visibility = View.VISIBLE
            val params = layoutParams as? FrameLayout.LayoutParams
            LOG.I(
                TAG_FLOAT_OVERLAP,
                "CashNumFloatView.setSavedAmount visible amount=$amount topMargin=${params?.topMargin} leftMargin=${params?.leftMargin} height=$height"
            )
            logAllThreeFloatPositions("setSavedAmount.visible")
            // The overlap check runs a message later. The double post runs refresh and check later
            // still, because refreshPositionAndEnsureNoOverlap posts once more, after layout has
            // measured the height.
            post { ensureNoOverlapWithOthers() }
            post { post { refreshPositionAndEnsureNoOverlap() } }
            post { trackExposure(lastViewTrack) }
        } else {
            LOG.I(TAG_FLOAT_OVERLAP, "CashNumFloatView.setSavedAmount hidden amount=$amount (value<=0)")
            visibility = View.GONE
        }
    }

    fun refreshPositionAndEnsureNoOverlap() {
        // Posted so it runs after pending layout work.
        post {
            refreshPosition()
            ensureNoOverlapWithOthers()
        }
    }

    fun trackExposure(viewTrack: IViewTrack?) {
        // The track is stored even when no event is sent, so trackClick and later exposures can
        // use it.
        lastViewTrack = viewTrack
        if (visibility != View.VISIBLE) return
        val now = System.currentTimeMillis()
        if (now - lastExposureTrackTime < 500) return
        if (savedAmountText.isNullOrBlank()) return
        // The timestamp is taken before the null-track check, so a call with a null track still
        // uses up the 500 ms window.
        lastExposureTrackTime = now
        val track = viewTrack ?: return
        val param = JSONObject()
        putIfAbsent(param, "content", savedAmountText ?: "")
        TrackUtils.track(track, "get_smallaccount_mod", param)
    }

    fun trackClick(viewTrack: IViewTrack?) {
        if (savedAmountText.isNullOrBlank()) return
        // Prefers the stored track over the argument.
        val track = lastViewTrack ?: viewTrack ?: return
        val param = JSONObject()
        putIfAbsent(param, "content", savedAmountText ?: "")
        TrackUtils.track(track, "click_smallaccount_mod", param)
    }

    override fun saveFloatViewPosition(rect: Rect, lastX: Int) {
        if (!isEnableDrag()) return
        // The stored left comes from lastX rather than from the rect, and the key depends on
        // orientation.
        rect.left = lastX
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            MMKV.mmkvWithID(KEY_FLOAT_POSITION, 0)
                .encode(PORTRAIT_POSITION_CASH_NUM, rect)
        } else {
            MMKV.mmkvWithID(KEY_FLOAT_POSITION, 0)
                .encode(LANDSCAPE_POSITION_CASH_NUM, rect)
        }
    }

    override fun requestLayout() {
        // Layout requests are dropped while the view is being moved.
        if (isMove) return
        super.requestLayout()
    }

    override fun setOnFloatClickListener(listener: BaseFloatView.OnFloatClickListener) {
        super.setOnFloatClickListener(listener)
        // With dragging enabled the inner click listener is cleared. Otherwise clicks pass only
        // when isFastDoubleShake() returns true.
        if (isEnableDrag()) {
            cashNumLl?.setOnClickListener(null)
        } else {
            cashNumLl?.setOnClickListener { view ->
                if (!isFastDoubleShake()) return@setOnClickListener
                listener.onClick(view)
            }
        }
    }

    override fun setLayoutParamsWhenShow() {
        val params = (layoutParams ?: return) as FrameLayout.LayoutParams
        // When dragging, the view is anchored top-left with margins from the position rect. The
        // params are reassigned only when a value differs, which avoids repeated layout requests.
        if (isEnableDrag()) {
            val rect = getFloatViewPosition(getOrientation())
            if (params.topMargin != rect.top
                || params.leftMargin != rect.left
                || params.width != FrameLayout.LayoutParams.WRAP_CONTENT
                || params.gravity != Gravity.START or Gravity.TOP
            ) {
                params.gravity = Gravity.START or Gravity.TOP
                params.topMargin = rect.top
                params.leftMargin = rect.left
                params.rightMargin = 0
                params.width = FrameLayout.LayoutParams.WRAP_CONTENT
                layoutParams = params
            }
        } else {
            // Without dragging, the view is right-aligned with the save rect's left as its right
            // margin and a fixed width of 220dp. This is applied only until the gravity becomes
            // RIGHT.
            if (params.gravity != Gravity.RIGHT) {
                val rect = getSaveRect()
                params.leftMargin = 0
                params.gravity = Gravity.RIGHT
                params.topMargin = rect.top
                params.rightMargin = rect.left
                params.width = dp2px(220f)
                layoutParams = params
            }
        }
    }

    private fun hasSavedPosition(orientation: Int): Boolean {
        val mmkv = MMKV.mmkvWithID(KEY_FLOAT_POSITION, 0)
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Entries are written by saveFloatViewPosition.
            mmkv.containsKey(PORTRAIT_POSITION_CASH_NUM)
        } else {
            mmkv.containsKey(LANDSCAPE_POSITION_CASH_NUM)
        }
    }

    private fun logAllThreeFloatPositions(tag: String) {
        val activity = context as? Activity ?: return
        val redPackage = FloatManagerProxy.getFloatView(activity)
        val cash = CashFloatManagerProxy.getFloatView(activity)
        LOG.I(TAG_FLOAT_OVERLAP, "[$tag] === three floats position ===")
        logOneFloatPosition("AvatarFloatView", redPackage)
        logOneFloatPosition("CashFloatView", cash)
        logOneFloatPosition("CashNumFloatView", this)
    }

    private fun logOneFloatPosition(name: String, fv: BaseFloatView?) {
        if (fv == null) {
            LOG.I(TAG_FLOAT_OVERLAP, "[$name] null")
            return
        }
        val lp = fv.layoutParams as? FrameLayout.LayoutParams
        // -1 marks values that are unknown or not yet laid out.
        val top = lp?.topMargin ?: -1
        val bottom = if (top >= 0 && fv.height > 0) top + fv.height else -1
        val left = lp?.leftMargin ?: -1
        LOG.I(
            TAG_FLOAT_OVERLAP,
            "[$name] name=${fv.getFloatName()} visibility=${fv.visibility} isShown=${fv.isShown} top=$top bottom=$bottom left=$left width=${fv.width} height=${fv.height}"
        )
    }

    companion object {
        private const val TAG_FLOAT_OVERLAP = "FloatOverlap"
        /**
         * MMKV file id, with one key per orientation for this badge's saved rect.
         */
        private const val KEY_FLOAT_POSITION = "float_view_position"
        private const val PORTRAIT_POSITION_CASH_NUM = "portrait_cash_num"
        private const val LANDSCAPE_POSITION_CASH_NUM = "landscape_cash_num"
    }
}
