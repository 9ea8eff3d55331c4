/*
 * Shows a full-width notice pinned to the top of the screen, without dimming, saying an amount was
 * received and can be withdrawn. show() first builds a two-colour title. With an Activity context
 * it then lets DialogPriorityManager decide whether the base show runs. The listener registered in
 * initView tracks the popup and marks it showing with PopManager and DialogPriorityManager. It
 * frees the priority slot again on dismiss or cancel. A card tap marks its dismissal as going to
 * another page, and onAutoDismiss is skipped only when a dismissal is marked that way.
 */
package com.torbedor.incentive.redpackage.smallamount

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.torbedor.app.track.IViewTrack
import com.torbedor.app.track.doTrackEvent
import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.pop.PopManager
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.dialog.BaseDialog
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.utils.LOG
import org.json.JSONObject

/**
 * 小额通知弹窗
 * 展示"XXX元收款成功，可提现至微信"，点击跳转提现页，5秒后自动消失
 */
class SmallAmountNotifyDialog(
    context: Context,
    private val viewTrack: IViewTrack?,
    private val amountYuan: String,
    private val title: String,
    private val subTitle: String,
    private val onCardClick: () -> Unit,
    private val onAutoDismiss: () -> Unit
) : BaseDialogView(context) {

    companion object {
        private const val TAG = "SmallAmountNotify"
        /** 自动消失时长(ms) */
        const val AUTO_DISMISS_DURATION = 5000
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_small_amount_notify
    }

    /**
     * With a null contentView both lookups are null and the click setup is skipped, but the
     * show/dismiss listener below is still registered.
     */
    override fun initView(contentView: View?) {
        val tvAmountTitle = contentView?.findViewById<TextView>(R.id.tv_amount_title)
        val llCard = contentView?.findViewById<View>(R.id.ll_card_container)

        // 粗体
        tvAmountTitle?.paint?.isFakeBoldText = true

        // 点击卡片 → 跳转提现页 + 关闭弹窗
        llCard?.setOnClickListener {
            LOG.D(TAG, "卡片点击，跳转提现页")
            viewTrack?.doTrackEvent(
                "click_window", JSONObject().apply {
                    putIfAbsent("window_name", "小额通知")
                }
            )
            // The flag is set before dismiss() so this dismissal counts as navigation, and
            // onCardClick runs only after dismiss() has been called.
            isDismissByToOtherPage = true
            dismiss()
            onCardClick()
        }

        setOnShowOrDismissListener(object : OnShowOrDismissListener {
            // Only an Activity context is registered with DialogPriorityManager. Other contexts
            // still send the tracking event and set the PopManager flag.
            override fun onShow() {
                LOG.D(TAG, "onShow ${amountYuan}")
                viewTrack?.doTrackEvent(
                    "pop_window", JSONObject().apply {
                        putIfAbsent("window_name", "小额通知")
                    }
                )
                // 标记小额通知正在显示
                PopManager.setSmallAmountNotifyShowing(true)
                (context as? Activity)?.let { activity ->
                    DialogPriorityManager.markDialogShowing(DialogPriorityManager.DialogType.SMALL_AMOUNT_NOTIFY, activity)
                }
            }

            // Every dismiss frees the SMALL_AMOUNT_NOTIFY slot, and only a dismissal not marked as
            // going to another page reports onAutoDismiss.
            override fun onDismiss(isGotoOtherPage: Boolean) {
                LOG.D(TAG, "onDismiss isGotoOtherPage=$isGotoOtherPage")
                DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.SMALL_AMOUNT_NOTIFY)
                if (!isGotoOtherPage) {
                    onAutoDismiss()
                }
            }

            // Cancel frees the slot and always reports onAutoDismiss, with no navigation check.
            override fun onCancel() {
                LOG.D(TAG, "onCancel")
                DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.SMALL_AMOUNT_NOTIFY)
                onAutoDismiss()
            }
        })
    }

    override fun setWindowStyle(dialog: BaseDialog) {
        dialog.window?.apply {
            val lp = attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            // 顶部定位，无 dim
            lp.gravity = Gravity.TOP
            lp.dimAmount = 0f
            attributes = lp
            setBackgroundDrawableResource(android.R.color.transparent)
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window go to the windows behind it, so
            // the page stays usable while the notice is up.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            setWindowAnimations(R.style.SmallAmountNotifyAnim)
        }
        dialog.setCanceledOnTouchOutside(true)
    }

    /**
     * The base dialog view receives AUTO_DISMISS_DURATION, 5000 ms.
     */
    override fun showDuration(): Int {
        return AUTO_DISMISS_DURATION
    }

    override fun show() {
        // 设置富文本标题："XXX元" 绿色 + "收款成功，可提现至微信" 黑色
        val tvAmountTitle = findViewById<TextView>(R.id.tv_amount_title)
        // For amountYuan "0.3" the prefix is "0.3元" (length 4), so green covers indices 0 to 4 and
        // black runs from 4 to the end of fullText. Exclusive spans keep later text inserted at
        // either edge uncoloured.
        val prefix = "${amountYuan}元"
        val fullText = "${prefix}收款成功，可提现至微信"
        val spannable = SpannableString(fullText)
        // "XXX元" 绿色 #07C160
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#07C160")),
            0,
            prefix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // "收款成功，可提现至微信" 黑色
        spannable.setSpan(
            ForegroundColorSpan(Color.BLACK),
            prefix.length,
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The title is filled before the priority check, so it is ready whenever super.show()
        // runs.
        tvAmountTitle?.text = spannable

        // Without an Activity the dialog shows at once and skips priority handling.
        val activity = context as? Activity
        if (activity != null) {
            DialogPriorityManager.tryShow(DialogPriorityManager.DialogType.SMALL_AMOUNT_NOTIFY, activity) {
                super.show()
            }
        } else {
            super.show()
        }
    }
}
