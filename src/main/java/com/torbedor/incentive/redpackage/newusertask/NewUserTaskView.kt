/*
 * Shows a new-user red packet dialog, gated by NewUserTaskManager, and sends the user to a welfare
 * page once they open it. setTotalMoney supplies the task data, which decides whether closing
 * shows a retention panel or dismisses outright. show() restores that panel from a flag persisted
 * in MMKV. The open button either jumps straight to the welfare page or first runs the login flow,
 * whose callback may restart the app instead. Show and dismiss callbacks keep PopManager's showing
 * flag and DialogPriorityManager's mark in step with the dialog, while the close buttons and
 * cancelling call NewUserTaskManager.done().
 */
package com.torbedor.incentive.redpackage.newusertask

import android.animation.Animator
import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbedor.app.track.ITrackable
import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.pop.PopManager
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.eva.web.api.webProvider
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.incentive.redpackage.view.OutlineTextView
import com.torbedor.incentive.redpackage.view.ticker.TickerView
import com.torbedor.router.api.Router
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp
import com.torbedor.web.business.utils.ThirdWebUtil
import java.math.RoundingMode
import org.json.JSONObject

class NewUserTaskView(context: Context, private var viewTrack: ITrackable) :
    BaseDialogView(context) {

    /**
     * Chooses the jumpToWelfare route: true opens the welfare URL in H5 with redPacket=open, and
     * false brings MainActivity to the front with navPosition 2.
     */
    private var isOpenWelfareByActivity = false
    override fun getLayoutId(): Int {
        return R.layout.new_user_task
    }

    private var tvCloseDialog: View? = null
    private var flRetentionGroup: View? = null
    private var tvRetentionAmount: OutlineTextView? = null
    private var tvRetentionAmountBefore: TextView? = null
    private var newUserTotalMoney: TickerView? = null
    /**
     * Set only by setTotalMoney; when it or its new_gift_pop_window is null, the close icon
     * dismisses at once instead of showing the retention panel.
     */
    private var taskInfo: NewUserTaskBean? = null
    private var closeIv: View? = null

    override fun initView(contentView: View?) {

        tvCloseDialog = contentView?.findViewById(R.id.tv_close_dialog)
        flRetentionGroup = contentView?.findViewById(R.id.fl_retention_group)
        tvRetentionAmount = contentView?.findViewById(R.id.tv_retention_amount)
        tvRetentionAmountBefore = contentView?.findViewById(R.id.tv_retention_amount_before)
        // 新人见面礼
        val tvNewGifTitle = contentView?.findViewById<TextView>(R.id.red_package_cash_tv)
        // 关闭按钮
        closeIv = contentView?.findViewById(R.id.red_package_close_iv)
        // The first tap with a gift pop window keeps the dialog open and swaps the close icon for
        // the retention panel; the panel's own close text, wired in checkShowRegion, is what then
        // dismisses.
        closeIv?.setOnClickListener {
            if (taskInfo?.new_gift_pop_window != null) {
                clickTrack("关闭")
                val newGifPopWindow: NewUserGiftPop = taskInfo?.new_gift_pop_window!!
                tvRetentionAmount?.text = "" + newGifPopWindow.extra_pop_amount
                tvRetentionAmountBefore?.text = newGifPopWindow.extra_pop_title
                flRetentionGroup?.visibility = View.VISIBLE
                closeIv?.visibility = View.GONE
                // Persisting the flag means the next show() opens with the panel already visible
                // and the close icon hidden.
                setShowRetention()
                val retentionGroupAnim: Animator =
                    AnimatorInflater.loadAnimator(
                        context,
                        R.animator.anim_new_user_retention_view,
                    )
                retentionGroupAnim.setTarget(flRetentionGroup)
                retentionGroupAnim.start()
            } else {
                dismiss()
                PopManager.setNewUserTaskPopShowing(false)
                clickTrack("关闭")
                NewUserTaskManager.done()
            }
        }
        // Default title, replaced by the gift window's extra_pop_title when taskInfo already holds
        // one at this point.
        var newGiftTitle = "今日可立即提现"
        taskInfo?.new_gift_pop_window?.extra_pop_title?.let {
            newGiftTitle = it
        }
        tvNewGifTitle!!.text = String.format(newGiftTitle)
        // 新人总金额
        newUserTotalMoney = contentView?.findViewById(R.id.red_package_amount_tv)
        // 开启按钮
        val openIv = contentView?.findViewById<View>(R.id.iv_button)
        openIv?.setOnClickListener {
            // Set first, so it is already true before the dismiss call in either branch.
            isDismissByToOtherPage = true
            if (webProvider().isLogin()) {
                jumpToWelfare()
                dismiss()
            } else {
                val bundle = Bundle()

                // Without taskInfo the login bundle is sent empty.
                taskInfo?.let {
                    bundle.putInt("loginSources", 2)
                    bundle.putDouble("incomeAmount", it.month_total_money.toDouble())
                    // pop_amount is rounded half-up to two decimals through its string form, e.g.
                    // a value printing as 1.005 becomes 1.01; a missing amount sends 0.0.
                    val popAmount = taskInfo?.new_gift_pop_window?.pop_amount
                    val receiveAmount: Double
                    if (popAmount != null) {
                        receiveAmount = popAmount.toString().toBigDecimal()
                            .setScale(2, RoundingMode.HALF_UP).toDouble()
                    } else {
                        receiveAmount = 0.0
                    }
                    bundle.putDouble("receiveAmount", receiveAmount)
                }

                webProvider().jumpToLogin(
                    bundle,
                    true,
                    object : IWebProvider.ProviderLoginCallback {
                        override fun onLoginResult(obj: JSONObject?) {
                            val mainProvider = IMainProvider.insOrNull()
                            // A missing main provider counts as agreed, so the user goes straight
                            // to the welfare page.
                            if (mainProvider != null && mainProvider.isPrivacyDisagreed()) { // 未同意隐私协议
                                // 存储： 成功开启红包
                                SPHelperTemp.getInstance().setString("KEY_OPEN_POSITION", "OPEN_RED")
                                // 延迟后重启应用
                                HandlerUtil.postDelay(100) {
                                    restartApplication(context)
                                }
                            } else {
                                jumpToWelfare()
                                dismiss()
                            }
                        }
                    }
                )
            }
            clickTrack("打开红包")
        }

        setOnShowOrDismissListener(object : OnShowOrDismissListener {
            // The priority mark needs an Activity; with any other context it is skipped, while the
            // PopManager flag is still set.
            override fun onShow() {
                LOG.D("NewUserTaskView", "onShow")
                PopManager.setNewUserTaskPopShowing(true)
                // 标记新人任务弹窗显示
                val activity = context as? Activity
                activity?.let {
                    DialogPriorityManager.markDialogShowing(
                        com.torbedor.base.pop.DialogPriorityManager.DialogType.NEW_USER_TASK,
                        it
                    )
                }
            }

            // Only clears the showing flags; unlike onCancel, it does not call
            // NewUserTaskManager.done().
            override fun onDismiss(isGotoOtherPage: Boolean) {
                LOG.W("NewUserTaskView", "onDismiss")
                PopManager.setNewUserTaskPopShowing(false)
                // 清除新人任务弹窗显示标记
                DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.NEW_USER_TASK)
            }

            override fun onCancel() {
                LOG.W("NewUserTaskView", "onCancel")
                NewUserTaskManager.done()
            }
        })
    }


    /**
     * Looks up the main provider by route to reset its launch symbol, then relaunches the app's
     * launcher activity in a fresh task. A null context or a missing launch intent makes it return
     * without doing anything.
     */
    fun restartApplication(context: Context?) {
        if (context == null) {
            return
        }
        (Router.getInstance()
            .getProvider("/main/main/main/") as? IMainProvider)?.resetLaunchSymbol()

        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage(context.packageName)
        intent?.let { intent ->
            val restartIntent = Intent.makeRestartActivityTask(intent.component)
            restartIntent?.let { restartIntent ->
                context.startActivity(restartIntent)
            }
        }
    }

    /**
     * Runs from show() before the dialog appears. Only when a gift pop window exists does it fill
     * the retention texts, pick the panel's visibility from the stored flag and wire the panel's
     * close text.
     */
    private fun checkShowRegion() {
        taskInfo?.new_gift_pop_window?.let {
            tvRetentionAmount?.text = "" + it.extra_pop_amount
            tvRetentionAmountBefore?.text = it.extra_pop_title
            // Compared from the literal side, so a null stored value counts as not shown.
            if ("true".equals(getHasShowRetention())) {
                flRetentionGroup?.visibility = View.VISIBLE
                closeIv?.visibility = View.GONE
            } else {
                flRetentionGroup?.visibility = View.GONE
            }
            tvCloseDialog?.setOnClickListener {
                dismiss()
                PopManager.setNewUserTaskPopShowing(false)
                clickTrack("关闭")
                NewUserTaskManager.done()
            }
        }
    }

    /**
     * 跳转福利页面
     */
    fun jumpToWelfare() {
        if (isOpenWelfareByActivity) {//福利页打开红包
            //活动内打开福利页
            if (ThirdWebUtil.getWelfareURL().endsWith("?")) {
                webProvider().startToH5(ThirdWebUtil.getWelfareURL() + "redPacket=open")
            } else if (ThirdWebUtil.getWelfareURL().contains("?")) {
                webProvider().startToH5(ThirdWebUtil.getWelfareURL() + "&redPacket=open")
            }
        } else {//直接打开App跳转红包页
            // NEW_TASK is needed because the start goes through the application context.
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and drops the activities
            // above it, and navPosition and redOpen travel to it as extras.
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("navPosition", 2)
            intent.putExtra("redOpen", true)
            // Passes the stored flag as a string, which is "false" when it was never set.
            intent.putExtra("hasShowDetain", getHasShowRetention())
            intent.setClassName(
                ContextUtils.getContext(),
                "com.torbedor.app.shortvideo.main.MainActivity"
            )
            ContextUtils.getContext().startActivity(intent)
        }
    }

    /**
     * Reads the key twice, once for the log line and once for the result, both times with "false"
     * as the default.
     */
    fun getHasShowRetention(): String? {
        LOG.I(
            "查挽留机型日志",
            "客户端 get=" + MMKV.mmkvWithID(
                "mmkv_config_name_h5",
                Context.MODE_PRIVATE
            ).decodeString("hasShowDetain", "false")
        )
        return MMKV.mmkvWithID(
            "mmkv_config_name_h5",
            Context.MODE_PRIVATE
        ).decodeString("hasShowDetain", "false")
    }

    /**
     * Writes the string "true", which getHasShowRetention returns and checkShowRegion compares
     * against.
     */
    fun setShowRetention() {
        MMKV.mmkvWithID(
            "mmkv_config_name_h5",
            Context.MODE_PRIVATE
        ).encode("hasShowDetain", "true")
        LOG.I("查挽留机型日志", "客户端 set=true")
    }


    /**
     * Returns this so callers can chain it before show(); the ticker shows pop_amount's plain
     * string form without rounding.
     */
    @SuppressLint("SetTextI18n")
    fun setTotalMoney(taskInfo: NewUserTaskBean?): NewUserTaskView {
        // Without a gift pop window the ticker stays empty.
        newUserTotalMoney?.text = taskInfo?.new_gift_pop_window?.pop_amount?.toString() ?: ""
        this.taskInfo = taskInfo
        return this
    }

    fun setIsOpenWelfareByActivity(isOpenWelfareByActivity: Boolean) {
        this.isOpenWelfareByActivity = isOpenWelfareByActivity
    }

    /**
     * show_acount is the ticker's current text plus the yuan sign, e.g. "8.8元", so it reflects
     * whatever setTotalMoney last wrote.
     */
    private fun showTrack() {
        TrackUtils.track(this.viewTrack, "pop_window", JSONObject().apply {
            putIfAbsent("window_name", "新人见面礼")
            putIfAbsent("page", "推荐feed页")
            putIfAbsent("page_type", "recommendfeed")
            newUserTotalMoney?.let {
                putIfAbsent("show_acount", it.text + "元")
            }

        })
    }

    /**
     * Sends the same fields as showTrack, plus the tapped button's label as content.
     */
    private fun clickTrack(content: String) {
        TrackUtils.track(this.viewTrack, "click_window", JSONObject().apply {
            putIfAbsent("window_name", "新人见面礼")
            putIfAbsent("content", content)
            putIfAbsent("page", "推荐feed页")
            putIfAbsent("page_type", "recommendfeed")
            newUserTotalMoney?.let {
                putIfAbsent("show_acount", it.text + "元")
            }
        })
    }

    /**
     * When the manager refuses, done() is called and the dialog is neither tracked nor shown.
     */
    override fun show() {
        if (NewUserTaskManager.canShow()) {
            LOG.D("NewUserTaskView", "展示")
            showTrack()
            checkShowRegion()
            super.show()
        } else {
            LOG.D("NewUserTaskView", "条件不足，无法展示")
            NewUserTaskManager.done()
        }
    }

}
