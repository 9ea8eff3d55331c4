/*
 * Shows a bottom-anchored wish list dialog. The list's height is capped near 80% of the display.
 * Tapping an item reports it along with the collect checkbox choice. The dialog's visibility is
 * coordinated with PopManager and DialogPriorityManager. Both constructors call init, which builds
 * the whole view once, so the list and its count are fixed at construction. show() goes through
 * DialogPriorityManager.tryShow when the context is an Activity, and the dismiss listener clears
 * the showing flags set there.
 */
package com.torbedor.shortplay.player.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.base.pop.DialogPriorityManager
import com.torbedor.base.pop.PopManager
import com.torbedor.incentive.redpackage.goldegg.utils.Util
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.shortplay.player.adapter.WishListAdapter
import com.torbedor.shortplay.player.bean.WishListBean
import com.torbedor.ui.widget.magicindicator.buildins.UIUtil
import com.torbedor.utils.ScreenUtils

class WishListDialog : Dialog, View.OnClickListener {
    private var wishList: List<WishListBean>? = null
    private var onButtonClick: OnButtonClickListener? = null
    private var dialogRootView: View? = null
    private var checkBoxCollect: CheckBox? = null
    /**
     * Collect choice reported with each item tap. It starts true and is overwritten by each
     * checkbox click or by setCollectChecked.
     */
    private var isCollectChecked: Boolean = true

    
    /**
     * Leaves wishList null, so no adapter is attached and the title is formatted with a count of
     * 0.
     */
    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        init(context)
    }

    
    constructor(context: Context, wishList: List<WishListBean>?) : super(context) {
        // Must be assigned before init, because init reads wishList to size and fill the list.
        this.wishList = wishList
        init(context)
    }

    private fun init(context: Context) {
        dialogRootView = LayoutInflater.from(context).inflate(R.layout.dialog_wish_list, null, false)
        setContentView(dialogRootView!!)
        // 设置背景透明
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.translucent_bg));
        val layoutParams: WindowManager.LayoutParams = window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // 设置 dialog 贴紧屏幕底部 贴边显示
        layoutParams.gravity = Gravity.BOTTOM
        window!!.attributes = layoutParams

        val expectMaxItemHeight = UIUtil.dip2px(context, 82.0)
        val headerHeight = UIUtil.dip2px(context, 120.0)

        val screenHeight = ScreenUtils.getScreenHeight(context)
        val statusBarHeight = Util.getStatusBarHeight()

        // The cap treats screen height plus status bar height as the full display height.
        val totalHeight = screenHeight + statusBarHeight

        // For example, a 2000 px screen with a 100 px status bar gives 2100, capped at 1680 px.
        val maxDialogHeight = (totalHeight * 0.8).toInt()

        // 获取 RecyclerView，并设置为滑动列表，实现条目超过一定范围后内部滑动
        val rcWish: RecyclerView? = dialogRootView?.findViewById(R.id.rc_wish)
        wishList?.let {
            val totalBodyHeight = it.size * expectMaxItemHeight
            val expectedDialogHeight = totalBodyHeight + headerHeight

            // With the dp values converting to 82 and 120 px and a 1680 px cap, 20 items give 1640
            // + 120 = 1760. That exceeds the cap, so the RecyclerView is fixed at 1680 - 120 =
            // 1560 px, scrolls inside, and the gradient view appears. Fifteen items (1350) keep
            // the layout's own height.
            if (expectedDialogHeight > maxDialogHeight) {
                // 说明需要限制高度
                rcWish?.apply {
                    // 计算RecyclerView的最大高度
                    val maxRecyclerViewHeight = maxDialogHeight - headerHeight
                    this.layoutParams.height = maxRecyclerViewHeight
                    dialogRootView?.findViewById<View>(R.id.view_gradient)?.visibility = View.VISIBLE
                }
            }
            rcWish?.apply {
                this.layoutManager = LinearLayoutManager(context)
                this.adapter = WishListAdapter(it, object : WishListAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int, item: WishListBean) {
                        // The collect flag is read at tap time. The dismiss that follows also runs
                        // the dismiss listener below.
                        onButtonClick?.onItemClick(position, item, isCollectChecked())
                        dismiss()
                    }
                })
            }
        }
        dialogRootView?.findViewById<TextView>(R.id.tv_title)?.apply {
            this.text = context.getString(R.string.wish_list_online_title, wishList?.size ?: 0)
        }
        checkBoxCollect = dialogRootView?.findViewById(R.id.check_add_collect)
        checkBoxCollect?.apply {
            this.setOnClickListener(this@WishListDialog)
        }
        dialogRootView?.findViewById<View>(R.id.iv_close)?.apply {
            this.setOnClickListener(this@WishListDialog)
        }

        // Outside taps do not close the dialog; the close icon and item taps call dismiss.
        setCanceledOnTouchOutside(false)
        // the pops waiting for this one may show once it is gone
        setOnDismissListener {
            PopManager.setWishListPopShowing(false)
            DialogPriorityManager.onDialogDismissed(DialogPriorityManager.DialogType.WISH_LIST)
        }
    }

    fun isCollectChecked(): Boolean {
        return this.isCollectChecked
    }

    override fun onClick(v: View) {
        if (v.id == R.id.iv_close) {
            dismiss()
        } else if (v.id == R.id.check_add_collect) {
            // Copies the checkbox state after the click. If the checkbox was not found in the
            // layout, the flag becomes false.
            this.isCollectChecked = checkBoxCollect?.isChecked ?: false
        }
    }

    fun setCollectChecked(isCollectChecked: Boolean){
        this.isCollectChecked = isCollectChecked
    }

    fun setOnButtonClickListener(onButtonClick: OnButtonClickListener?) {
        this.onButtonClick = onButtonClick
    }

    /**
     * Receives the tapped position, the item and the collect flag as it stood at the tap.
     */
    interface OnButtonClickListener {
        fun onItemClick(position: Int, item: WishListBean, isCollectChecked: Boolean)
    }

    /**
     * With an Activity context, DialogPriorityManager.tryShow controls whether and when showAction
     * runs. Otherwise the dialog shows at once and is never marked showing in
     * DialogPriorityManager, though dismissal still reports WISH_LIST as dismissed.
     */
    override fun show() {
        val activity = context as? Activity
        val showAction: () -> Unit = {
            super.show()
            // 标记 WishList Dialog 正在显示
            PopManager.setWishListPopShowing(true)

            if (activity != null) {
                DialogPriorityManager.markDialogShowing(DialogPriorityManager.DialogType.WISH_LIST, activity)
            }
        }

        if (activity != null) {
            DialogPriorityManager.tryShow(DialogPriorityManager.DialogType.WISH_LIST, activity) {
                showAction()
            }
        } else {
            showAction()
        }
    }

    companion object {
        /**
         * SharedPreferences key：心愿单弹窗显示时间
         */
        const val SP_KEY_WISH_LIST_DIALOG_SHOW_TIME = "sp_key_wish_list_dialog_show_time"
    }
}
