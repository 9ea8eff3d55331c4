/*
 * Shows a red-envelope dialog that asks the user to watch some rewarded video ads before claiming
 * a cash amount. setRedEnveInfo sets the amount and the number of ads and resets progress. The
 * draw button goes through login when needed, then either claims at once (zero ads) or starts one
 * ad through webProvider().adTransact. Ad replies hide the dialog while the ad plays and restore
 * it when the ad finishes; a watched ad counts only if a reward was reported, and when none remain
 * the dialog dismisses and the listener gets the envelope id. Showing, hiding and dismissing keep
 * DialogPriorityManager and AllVideoTaskManager told whether the dialog is visible.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.openRedEnve

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torbedor.app.account.api.account
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.IHttp
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.utils.Utils
import com.torbedor.eva.web.api.Callback
import com.torbedor.eva.web.api.IWebProvider
import com.torbedor.eva.web.api.webProvider
import com.torbedor.eva.web.ui.H5Activity
import com.torbedor.incentive.redpackage.R
import com.torbedor.incentive.redpackage.base.dialog.BaseDialogView
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProvider
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil

import org.json.JSONObject

class OpenRedEnveDialog(context: Context) : BaseDialogView(context) {
    /**
     * Sent as "adPos" in every ad bundle built by getAdBundle.
     */
    private val POSITION_READ_RED_PACKETS = "READ_RED_PACKETS"
    private var adCountTv: TextView? = null
    /**
     * Total ads required for this envelope, set by setRedEnveInfo; zero makes the button claim at
     * once instead of opening an ad.
     */
    private var adCount: Int = 0
    private var cashCount: Float = 0f
    private var redrawCashCountTv: TextView? = null
    private var mRedWatchListener: IOpenRedWatchAd? = null
    private var iconWatch: ImageView? = null
    private var rvProgressCount: RecyclerView? = null
    private var mOpenRedEnveAdapter: OpenRedEnveAdapter? = null
    private var drawButton: LinearLayout? = null

    /**
     * Set only by hideDialog and cleared on show, cancel and dismiss, so tryResumeDialog reshows
     * only a dialog that an ad hid, not one the user closed.
     */
    private var isHiddenByAd = false
    private var breathAnimator: ObjectAnimator? = null

    /**
     * Remaining ads shown on the button label, and ads completed, which feeds the progress
     * adapter; e.g. adCount 3 after one reward gives remaining 2 and done 1.
     */
    private var mAdCountShow = 0
    private var mAdDoneCount = 0

    /**
     * Reset at the start of each openVideoAd and read when the ad reports reward_video_finish.
     */
    private var adRewardStatus = false // 是否获取到激励

    /**
     * Reports an exposure with the button label and the cash text plus "元", falling back to "0元"
     * when the cash view is null; nothing is sent while the label view is null.
     */
    private fun exportShow() {
        val cash = redrawCashCountTv?.let { "${it.text}元" } ?: "0元"
        adCountTv?.let {
            redPackageProvider()?.exposeEvent(context, "pop_window", null, it.text.toString(), "看短剧惊喜红包", cash)
        }
    }

    /**
     * Returns an empty bundle when AllVideoTaskManager has no envelope data; "adClick" and
     * "adShow" pick the transact command, and any other type leaves it unset.
     */
    private fun getAdBundle(type: String) : Bundle{
        val mRedEnvelopeData = AllVideoTaskManager.redEnvelopeData
        val bundle = Bundle()
        mRedEnvelopeData?.let {
            bundle.putString("adPos",POSITION_READ_RED_PACKETS)
            bundle.putString("actionId",it.act_id)
            bundle.putString("taskId",it.id)
            bundle.putBoolean("isClientGift",false)
            if(type == "adClick"){
                bundle.putString("transact_command","COMMAND_DRAW_REWARD_BUTTON_CLICK")
            }else if(type == "adShow"){
                bundle.putString("transact_command","COMMAND_CLIENT_REWARD_BUTTON_SHOW")
            }

        }
        return bundle
    }

    /**
     * Each click with ads still required opens exactly one ad; progress then moves only through
     * onOneWatchSuccess.
     */
    fun onButtonClick() {
        if (adCount == 0) {
            onAllWatchSuccess()
        } else {
            openVideoAd()
        }
    }

    /**
     * Stops any earlier animator first so repeated shows do not stack infinite animators; scaleX
     * runs 1 → 1.1 → 1 every 1000 ms and the update listener copies that value to scaleY so the
     * button pulses evenly.
     */
    private fun startBreathAnimation() {
        drawButton?.let { view ->
            stopBreathAnimation()
            breathAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f, 1f).apply {
                duration = 1000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                addUpdateListener { anim ->
                    view.scaleY = anim.animatedValue as Float
                }
                start()
            }
        }
    }

    /**
     * Only acts when an animator exists, and resets both scales to 1 so a pulse cancelled midway
     * does not leave the button enlarged.
     */
    private fun stopBreathAnimation() {
        breathAnimator?.let {
            if (it.isRunning) it.cancel()
            breathAnimator = null
            drawButton?.apply {
                scaleX = 1f
                scaleY = 1f
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_video_ad_task_cash
    }

    /**
     * Hides instead of dismissing, so the dismiss listener does not run and progress fields are
     * kept while the ad plays.
     */
    public  fun hideDialog() {
        dialog?.let {
            LOG.E("OpenRedEnveView","ad dialog : hide")
            isHiddenByAd = true
            DialogPriorityManager.setPlayerRedEnveShowing(false)
            it.hide()
        }
    }

    /**
     * Any Throwable from show is logged and not rethrown, and the priority manager is marked as
     * showing only if show returned normally.
     */
    public fun tryResumeDialog() {
        dialog?.let {
            if (isHiddenByAd) {
                try {
                    it.show()
                    DialogPriorityManager.setPlayerRedEnveShowing(true, context as? Activity)
                    LOG.E("OpenRedEnveView","ad dialog : Resume")
                } catch (e: Throwable) {
                    LOG.e(e)
                }
            }
        }
    }

    override fun initView(contentView: View?) {
        contentView?.findViewById<ImageView>(R.id.Id_withdraw_close)?.setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View?) {
                redPackageProvider()?.exposeEvent(context, "click_window", null, "关闭", "看短剧惊喜红包")
                this@OpenRedEnveDialog.dismiss()
            }
        })
        redrawCashCountTv = contentView?.findViewById(R.id.Id_withdraw_coin_count)
        adCountTv = contentView?.findViewById(R.id.Id_red_envelopes_bt)
        iconWatch = contentView?.findViewById(R.id.Id_img_watch)
        rvProgressCount = contentView?.findViewById(R.id.rv_progress_count)
        drawButton = contentView?.findViewById(R.id.Id_button_draw)
        // The click is logged with the current label and cash before deciding whether login is
        // needed.
        drawButton?.setOnClickListener(View.OnClickListener {
            stopBreathAnimation()

            val cash = redrawCashCountTv?.let { tv -> "${tv.text}元" } ?: "0元"
            adCountTv?.let {
                redPackageProvider()?.exposeEvent(context, "click_window", null, it.text.toString(), "看短剧惊喜红包", cash)
            }

            if (webProvider().isLogin) {
                onButtonClick()
            } else {
                // The account name is read before login and compared in the callback: the same
                // name continues to the claim or ad, a different name dismisses the dialog without
                // claiming.
                val oldUserName = account().name
                val bundle = Bundle()
                bundle.putInt("loginSources", 0)
                webProvider().jumpToLogin(bundle, true, object : IWebProvider.ProviderLoginCallback {
                    override fun onLoginResult(obj: JSONObject?) {
                        val newUserName = account().name
                        LOG.E("OpenRedEnveView","oldUserName : $oldUserName newUserName:$newUserName obj:$obj")
                        if (oldUserName == newUserName) {
                            onButtonClick()
                        } else {
                            this@OpenRedEnveDialog.dismiss()
                        }
                    }
                })
            }
        })
        // Cancel and dismiss run the same cleanup: stop the pulse, clear the hidden flag and
        // report the dialog as gone to both managers.
        setOnShowOrDismissListener(object : OnShowOrDismissListener {
            override fun onCancel() {
                stopBreathAnimation()
                isHiddenByAd = false
                AllVideoTaskManager.setOpenRedEnveDialogShow(false)
                DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.PLAYER_RED_ENVE)
            }

            override fun onDismiss(isGotoOtherPage: Boolean) {
                LOG.E("OpenRedEnveView","OpenRedEnveDialog : onDismiss")
                stopBreathAnimation()
                isHiddenByAd = false
                AllVideoTaskManager.setOpenRedEnveDialogShow(false)
                DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.PLAYER_RED_ENVE)
            }

            // Starts the pulse and reports exposure on each show, then marks the dialog visible to
            // both managers.
            override fun onShow() {
                LOG.E("OpenRedEnveView","OpenRedEnveDialog : onShow")
                startBreathAnimation()
                exportShow()
                isHiddenByAd = false
                AllVideoTaskManager.setOpenRedEnveDialogShow(true)
                DialogPriorityManager.setPlayerRedEnveShowing(true, context as? Activity)
            }
        })
    }

    /**
     * Dismisses before notifying the listener; if AllVideoTaskManager has no envelope data, the
     * listener is not called.
     */
    fun onAllWatchSuccess(){
        val mRedEnvelopeData = AllVideoTaskManager.redEnvelopeData
        LOG.E("OpenRedEnveView","onAllWatchSuccess")
        this@OpenRedEnveDialog.dismiss()
        mRedEnvelopeData?.let {
            mRedWatchListener?.onAllWatchSuccess(it.id)
        }
    }

    /**
     * Example with adCount 3: the first reward gives done 1 and remaining 2, the adapter gets
     * newData(3, 1) and the label shows 2; the third reward reaches 0 and claims. When adCount was
     * below 3 no adapter was made in setRedEnveInfo, so only the label changes. The 200 ms delay
     * re-reports exposure with the updated label.
     */
    @SuppressLint("NotifyDataSetChanged")
    public fun onOneWatchSuccess() {
        mAdDoneCount += 1
        mAdCountShow -= 1
        LOG.E("OpenRedEnveView","onOneWatchSuccess mAdDoneCount：$mAdDoneCount mAdCountShow：$mAdCountShow")
        mOpenRedEnveAdapter?.let {
            it.setData(OpenRedEnveAdapter.newData(adCount, mAdDoneCount))
            it.notifyDataSetChanged()
        }
        adCountTv?.let {
            it.text = String.format(context
                    .getString(R.string.red_enve_task_tip), mAdCountShow)
        }
        if (mAdCountShow == 0) {
            onAllWatchSuccess()
        } else {
            HandlerUtil.postDelay(200) {
                exportShow()
            }
        }
    }

    /**
     * The reply checks are separate ifs, not else branches, so reward_video_success can set the
     * flag on any reply, and a later action_draw_reward_fail can clear it before
     * reward_video_finish reads it.
     */
    fun openVideoAd(){
        ToastUtil.centerShow("正在加载...")
        adRewardStatus = false
        webProvider().adTransact(getAdBundle("adClick"), object : Callback{
            override fun onReply(reply: Bundle?, vararg obj: Any?) {
                if(reply == null){
                    return
                }
                LOG.E("OpenRedEnveView","ad reply : $reply")
                val rewardAction = reply.getString("reward_action")
                if (reply.getBoolean("reward_video_success")){
                    adRewardStatus = true
                }
                // The dialog is hidden while the ad is on screen and brought back on
                // reward_video_finish.
                if(rewardAction == "reward_video_on_show"){
                    hideDialog()
                }

                if(rewardAction == "action_draw_reward_success"){
                    adRewardStatus = true
                }
                if(rewardAction == "action_draw_reward_fail"){
                    adRewardStatus = false
                }
                // The dialog is restored on every finish, but a watch counts only when a reward
                // was recorded for this ad.
                if(rewardAction == "reward_video_finish"){
                    tryResumeDialog()
                    if(adRewardStatus){
                        onOneWatchSuccess()
                    }
                }
                //中视频的点击
                if(rewardAction == "action_show_middle_ad_page"){
                    // Countdown values default to 0 and the position to an empty string; the page
                    // opens on the H5 host only when ActivityStack has a top activity to launch
                    // from.
                    val dpCountDownSec = reply.getInt("dpCountDownSec",0)
                    val rewardViewSec = reply.getInt("rewardViewSec",0)
                    val showposition = reply.getString("showposition","")
                    val topActivity = ActivityStack.getInstance().topActivity
                    topActivity?.let {
                         webProvider().startToH5(
                            http().getHostPath(IHttp.Host.H5) + "/mini-video/daishu/tb-ordes.html?dpCountDownSec=${dpCountDownSec}&rewardViewSec=${rewardViewSec}&showposition=${showposition}",
                             "",
                             true,
                             null,
                            it
                        )
                    }

                }
                //关闭 H5
                if(rewardAction == "action_close_h5"){
                    // Only a top H5Activity is closed, 200 ms later, and it is skipped if it was
                    // destroyed in the meantime.
                    ActivityStack.getInstance().topActivity?.let {
                        if(it is H5Activity){
                            HandlerUtil.postDelay(200) {
                                if (!it.isDestroyed) {
                                    it.finish()
                                }
                            }
                        }
                    }
                }


            }

        })


    }

    /**
     * Resets progress for a new envelope; view updates are skipped while a view is still null.
     * Zero ads shows a fixed claim label and hides the watch icon; otherwise the label is
     * formatted with the count. The progress row is built only for 3 or more ads, and smaller
     * counts make it INVISIBLE, which keeps its layout space.
     */
    fun setRedEnveInfo(cashCount: Float, adCount: Int) {
        this.cashCount = cashCount
        this.adCount = adCount
        mAdCountShow = adCount
        mAdDoneCount = 0
        redrawCashCountTv?.let {
            it.text = Utils.Num.toStr(cashCount)
        }
        if (0 == adCount) {
            adCountTv?.let {
                it.text = "开心收下"
            }
            iconWatch?.let {
                it.visibility = View.GONE
            }
        } else {
            iconWatch?.let {
                it.visibility = View.VISIBLE
            }
            adCountTv?.let {
                it.text = String.format(context
                        .getString(R.string.red_enve_task_tip), adCount)
            }
        }
        if (adCount >= 3) {
            rvProgressCount?.let {
                it.visibility = View.VISIBLE
            }
            mOpenRedEnveAdapter = OpenRedEnveAdapter(adCount, 0)
            rvProgressCount?.let {
                it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            }
            rvProgressCount?.let {
                it.adapter = mOpenRedEnveAdapter
            }
        } else {
            rvProgressCount?.let {
                it.visibility = View.INVISIBLE
            }
        }
    }

    fun setRedWatchListener(redWatchAd: IOpenRedWatchAd?) {
        mRedWatchListener = redWatchAd
    }

    /**
     * With an Activity context the real show is passed to DialogPriorityManager.tryShow as the
     * action to run; any other context shows at once.
     */
    override fun show() {
        val activity = context as? Activity
        if (activity != null) {
            DialogPriorityManager.tryShow(DialogPriorityManager.DialogType.PLAYER_RED_ENVE, activity) {
                super.show()
            }
        } else {
            super.show()
        }
    }
}
