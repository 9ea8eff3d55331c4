/*
 * Builds a settings screen in code: onCreate styles the system bars, then createView stacks a
 * title bar over a scroll view that holds three rounded cards. The cards hold a teenager entry and
 * a recommendation switch, then cache, update, about and debug-only developer rows, then account
 * cancellation and logout. Rows come from getItemView, getItemLayout and getSwitchView, which
 * forward taps to the listener passed in. tvCache is the only field shared across methods: it is
 * set while the cache row is built and later reset by cleanCache after the cache is cleared off
 * the main thread. Both account actions end by finishing this activity.
 */
package com.torbedor.eva.mine.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.gyf.immersionbar.ImmersionBar
import com.torbedor.app.track.putIfAbsent
import com.torbedor.base.bean.quickClickIntercept
import com.torbedor.base.router.mine
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.eva.mine.MineProvider
import com.torbedor.eva.mine.base.MineBaseActivity
import com.torbedor.eva.mine.cancel.AccountCancelResult
import com.torbedor.eva.mine.cancel.AccountOffNoticeActivity
import com.torbedor.eva.mine.cancel.AccountUserId
import com.torbedor.eva.mine.cancel.CancelCallbacks
import com.torbedor.eva.mine.cancel.ZYPlatformMedia
import com.torbedor.eva.mine.cancel.callback.CancelCallback
import com.torbedor.eva.mine.ui.dialog.LogoutDialog
import com.torbedor.eva.mine.ui.widget.CommonTitleBar
import com.torbedor.eva.mine.util.dipToPixel
import com.torbedor.eva.mine.util.FileCacheManager
import com.torbedor.eva.mine.ui.softupdate.SoftUpdate
import com.torbedor.eva.developer.api.IDeveloperProvider
import com.torbedor.incentive.redpackage.base.utils.TrackUtils
import com.torbedor.ui.MediumBoldTextView
import com.torbedor.utils.APPUtil
import com.torbedor.utils.ToastUtil
import com.torbedor.utils.Util
import com.torbedor.utils.config.CommonConfig
import com.torbedor.utils.extension.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.torbedor.eva.mine.impl.R

import org.json.JSONObject

class SettingActivity : MineBaseActivity() {
    /**
     * Value label of the cache row, set in addContentViewMiddle. It stays null until createView
     * has run, which is why cleanCache writes to it through a safe call.
     */
    private var tvCache: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before the
        // setContentView call at the end of onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The status bar uses the same f5f5f5 colour as the title bar and root background, with
        // dark icons to suit it. With fitsSystemWindows(false) the layout is not inset by the
        // system, so createView adds the status bar height as top padding itself.
        ImmersionBar.with(this).fullScreen(false)
                .statusBarColorInt(resources.getColor(R.color.f5f5f5))
                .statusBarDarkFont(true)
                .navigationBarColorInt(Color.WHITE).navigationBarDarkIcon(true)
                .fitsSystemWindows(false)
                .init()
        setContentView(createView())
    }

    /*底部*/
    private fun addContentViewBottom(layout: LinearLayout, context: Context) {
        // Card container shared by the cancel and logout rows; the white rounded background is
        // drawn once behind both rows.
        val llLoginOutLayout = LinearLayout(context)
        llLoginOutLayout.setBackgroundResource(R.drawable.white_circular_bead_bg)
        llLoginOutLayout.orientation = LinearLayout.VERTICAL

        //注销账号
        llLoginOutLayout.addView(
                getItemView(
                        context,
                        llLoginOutLayout.resources.getString(R.string.logoff_text)
                ) { v: View? ->
                    quickClickIntercept {
                        // The user id is read once so the callback registration and the notice
                        // screen both get the same value.
                        val userId = AccountUserId.get()
                        // The callback is registered before the notice screen starts, so it is in
                        // place whenever that flow reports back under this userId. Success closes
                        // settings; cancel leaves the screen open.
                        CancelCallbacks.register(userId, object : CancelCallback {
                            override fun onSucceed(media: ZYPlatformMedia?, code: Int, result: AccountCancelResult?) {
                                finish()
                            }

                            override fun onCancel(media: ZYPlatformMedia?) {
                            }
                        })
                        AccountOffNoticeActivity.start(this@SettingActivity, userId)
                    }
                },
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )

        // Dividers go only between rows, never after the last one, so each card ends on its
        // rounded edge.
        addLineView(context, llLoginOutLayout)
        //退出登录
        llLoginOutLayout.addView(
                getItemView(
                        context,
                        llLoginOutLayout.resources.getString(R.string.logout_text)
                ) { v: View? ->
                    quickClickIntercept {
                        showLogoutDialog()
                    }
                },
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )

        // The whole account card is hidden when the stored login flag is false. The flag is read
        // once while the view is built, so a login change while this screen is open shows only
        // after the activity is recreated.
        llLoginOutLayout.visibility =
                if (MineProvider.getBoolean(MineProvider.MINE_IS_LOGIN)) View.VISIBLE else View.GONE

        val parentLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // This is the last card, so besides the 12dp side and top margins it gets a larger 24dp
        // bottom margin.
        parentLp.leftMargin = dipToPixel(12f)
        parentLp.rightMargin = dipToPixel(12f)
        parentLp.topMargin = dipToPixel(12f)
        parentLp.bottomMargin = dipToPixel(24f)
        layout.addView(llLoginOutLayout, parentLp)
    }

    /*中部*/
    @Throws(PackageManager.NameNotFoundException::class)
    private fun addContentViewMiddle(layout: LinearLayout, context: Context) {
        val llMiddleLayout = LinearLayout(context)
        llMiddleLayout.setBackgroundResource(R.drawable.white_circular_bead_bg)
        llMiddleLayout.orientation = LinearLayout.VERTICAL

        //1.清除缓存
        val cacheLayout = getItemLayout(
                context,
                llMiddleLayout.resources.getString(R.string.clear_cache),
                FileCacheManager.getTotalCacheSizeString(context)
        ) { v: View? -> quickClickIntercept { cleanCache() } }

        // The lookup is scoped to cacheLayout because the update row also gets R.id.id_value from
        // getItemLayout. A search of the whole tree could return the wrong label.
        tvCache = cacheLayout.findViewById(R.id.id_value)
        llMiddleLayout.addView(
                cacheLayout,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )
        addLineView(context, llMiddleLayout)

        //2.检查更新
        llMiddleLayout.addView(
                getItemLayout(
                        context,
                        llMiddleLayout.resources.getString(R.string.check_update),
                        "v" + getAppVersionName(context)
                ) { v: View? ->
                    quickClickIntercept {
                        // Starts the update check with this screen's page name and page type, then
                        // reports the click. Tapping again while a check is running is only
                        // guarded by quickClickIntercept.
                        SoftUpdate.requestSoftUpdate(
                                this.mViewTrack, true, null,
                                "系统设置页", "systemset"
                        )
                        // key1 is non-null here, so showTrack also adds the page and page_type
                        // fields to the event.
                        showTrack(
                                "click_systemset_content",
                                "position", "检查更新"
                        )
                    }
                },
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )
        addLineView(context, llMiddleLayout)

        //3.关于
        llMiddleLayout.addView(
                getItemView(
                        context,
                        llMiddleLayout.resources.getString(R.string.about_fengyi_text)
                ) { v: View? ->
                    quickClickIntercept {
                        startActivity(Intent(this, AboutActivity::class.java))
                    }
                },
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )

        // The developer row and the divider before it are added together only in debug builds,
        // which keeps the no-trailing-divider rule in release builds.
        if (APPUtil.IS_DEBUG) { //debug时，增加开发者选项
            addLineView(context, llMiddleLayout)

            addDeveloper(llMiddleLayout, context)
        }
        // No bottom margin here: the next card's 12dp top margin provides the gap.
        val parentLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        parentLp.leftMargin = dipToPixel(12f)
        parentLp.rightMargin = dipToPixel(12f)
        parentLp.topMargin = dipToPixel(12f)
        layout.addView(llMiddleLayout, parentLp)
    }


    /**
     * Builds the same arrow row as getItemView but gives it its own rounded background. It opens
     * the developer screen through IDeveloperProvider, with rapid taps filtered by
     * quickClickIntercept.
     */
    private fun addDeveloper(layout: LinearLayout, context: Context) {
        val itemTextView = MediumBoldTextView(context)
        itemTextView.setBackgroundResource(R.drawable.white_circular_bead_bg)
        itemTextView.setTextColor(itemTextView.resources.getColor(R.color.black_222222))
        itemTextView.setPadding(dipToPixel(16f), 0, dipToPixel(16f), 0)
        itemTextView.textSize = 16f
        itemTextView.text = itemTextView.resources.getString(R.string.developer_text)
        itemTextView.gravity = Gravity.CENTER_VERTICAL
        // setCompoundDrawables draws with the drawable's current bounds, so the bounds are set to
        // its minimum size first; without this the arrow would not show.
        val drawableRight = context.resources.getDrawable(R.drawable.mine_more_icon)
        drawableRight.setBounds(
                0, 0,
                drawableRight.minimumWidth, drawableRight.minimumHeight
        )
        itemTextView.setCompoundDrawables(null, null, drawableRight, null)
        itemTextView.compoundDrawablePadding = dipToPixel(6f)
        itemTextView.setOnClickListener {
            quickClickIntercept {
                IDeveloperProvider.developerProvider().openDeveloper(this)
            }
        }
        layout.addView(
                itemTextView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )
    }

    /**
     * Thin divider, 0.5dp tall and inset 16dp on each side to line up with the 16dp text padding
     * of the rows.
     */
    private fun addLineView(context: Context, layout: LinearLayout) {
        val view = View(context)
        view.setBackgroundColor(context.resources.getColor(R.color.line_color))
        val lineLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dipToPixel(0.5f)
        )
        lineLp.leftMargin = dipToPixel(16f)
        lineLp.rightMargin = dipToPixel(16f)
        layout.addView(view, lineLp)
    }

    /**
     * The call order sets the vertical order of the cards. NameNotFoundException can come from
     * getAppVersionName in the middle card.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun addContentView(layout: LinearLayout, context: Context) {
        //上部
        addSwitchView(layout, context)
        //中部
        addContentViewMiddle(layout, context)
        //底部
        addContentViewBottom(layout, context)
    }

    /**
     * The teenager row is added only for whitelisted channels. The personal recommendation switch
     * is always present: its initial state comes from CommonConfig "PersonRecommend" (default
     * true), and each toggle is written back at once.
     */
    private fun addSwitchView(layout: LinearLayout, context: Context) {
        val llSwitchLayout = LinearLayout(context)
        llSwitchLayout.orientation = LinearLayout.VERTICAL
        llSwitchLayout.setBackgroundResource(R.drawable.white_circular_bead_bg)

        //1.青少年模式 只在白名单渠道下展示该入口
        val main = IMainProvider.insOrNull()
        // insOrNull may give no provider. In that case both the teenager row and its divider are
        // skipped, leaving only the switch row in this card.
        if (main != null && main.isInWhiteChannelList()) {
            llSwitchLayout.addView(
                    getItemView(
                            context,
                            llSwitchLayout.resources.getString(R.string.teenager_mode)
                    ) { v: View? ->
                        quickClickIntercept {
                            mine().enterTeenagerActivity()
                        }
                    },
                    LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dipToPixel(62f)
                    )
            )
            addLineView(context, llSwitchLayout)
        }

        //2.个性化推荐
        llSwitchLayout.addView(
                getSwitchView(
                        context,
                        llSwitchLayout.resources.getString(R.string.person_recommend),
                        { _: CompoundButton?, isChecked: Boolean ->
                            CommonConfig.setBoolean("PersonRecommend", isChecked)
                        },
                        CommonConfig.getBoolean("PersonRecommend", true)
                ),
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dipToPixel(62f)
                )
        )
        val parentLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        parentLp.leftMargin = dipToPixel(12f)
        parentLp.rightMargin = dipToPixel(12f)
        parentLp.topMargin = dipToPixel(12f)
        layout.addView(llSwitchLayout, parentLp)
    }

    /*标题*/
    private fun addTitleBar(layout: LinearLayout, context: Context) {
        // The title bar shares the f5f5f5 background with the status bar; its back action finishes
        // the activity just like the system back.
        val titleBarView = CommonTitleBar(context)
        titleBarView.setTitle(titleBarView.resources.getString(R.string.setting_text))
        titleBarView.setBackgroundColor(titleBarView.resources.getColor(R.color.f5f5f5))
        titleBarView.setBackClick { finish() }
        layout.addView(
                titleBarView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        )
    }

    /**
     * The cache size is measured on the calling thread first. For example, a size of 0L only shows
     * the no-cache toast and starts no coroutine. Any other size clears the cache on the IO
     * dispatcher and then updates the label and toast on Main.
     */
    fun cleanCache() {
        val cacheSize = FileCacheManager.getTotalCacheSize(this)
        if (0L == cacheSize) {
            ToastUtil.showShort("暂无缓存")
        } else {
            // lifecycleScope is cancelled when the activity is destroyed. If that happens while
            // the IO step runs, the switch to Main does not resume, so no label update or toast
            // reaches a dead screen.
            lifecycleScope.launch {
                launch {
                    withContext(Dispatchers.IO) {
                        FileCacheManager.clearAllCache(this@SettingActivity)
                    }
                    withContext(Dispatchers.Main) {
                        // The label is set straight to "0B" rather than measured again after
                        // clearing.
                        tvCache?.text = "0B"
                        ToastUtil.showShort("清除缓存成功")
                    }
                }
            }
        }
    }

    private fun createView(): LinearLayout {
        val layout = LinearLayout(this)
        layout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        layout.orientation = LinearLayout.VERTICAL
        // Top padding equal to the status bar height keeps the title bar below the status bar,
        // since the window is not inset for it.
        layout.setPadding(0, Util.getStatusBarHeight(), 0, 0)
        layout.setBackgroundColor(layout.resources.getColor(R.color.f5f5f5))
        val context = layout.context

        addTitleBar(layout, context)

        val scrollView = ScrollView(layout.context)
        // A 20dp bottom padding leaves space under the last card. Overscroll glow and the
        // scrollbar are turned off.
        scrollView.setPadding(0, 0, 0, 20.dp.toInt())
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
        scrollView.isVerticalScrollBarEnabled = false

        val contentLayout = LinearLayout(scrollView.context)
        contentLayout.orientation = LinearLayout.VERTICAL
        addContentView(contentLayout, contentLayout.context)

        // ScrollView accepts a single child, so all cards live in contentLayout and only that one
        // view is added.
        scrollView.addView(contentLayout)
        layout.addView(
                scrollView, LinearLayout
                .LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        )
        return layout
    }

    /**
     * Reads this app's own PackageInfo with no extra flags and returns versionName, which the
     * update row shows with a "v" prefix; for example, 2.0 is shown as "v2.0".
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getAppVersionName(context: Context): String {
        // 获取packagemanager的实例
        val packageManager = getPackageManager()
        // 按包名读取包信息，0表示不带额外标志
        val packInfo =
                packageManager.getPackageInfo(context.packageName, 0)
        return packInfo.versionName
    }

    /**
     * Builds a row with the title pinned left and a value pinned right, both centred vertically. A
     * tap anywhere on the row is forwarded to listener; a null listener makes the tap a no-op.
     */
    private fun getItemLayout(
            context: Context, title: String,
            value: String,
            listener: View.OnClickListener?
    ): ViewGroup {
        val relativeLayout = RelativeLayout(context)
        relativeLayout.setOnClickListener { v: View? ->
            listener?.onClick(v)
        }
        //左侧文字
        val itemTextView = MediumBoldTextView(context)
        itemTextView.setTextColor(itemTextView.resources.getColor(R.color.black_222222))
        itemTextView.setPadding(dipToPixel(16f), 0, dipToPixel(16f), 0)
        itemTextView.textSize = 16f
        itemTextView.text = title
        itemTextView.gravity = Gravity.CENTER_VERTICAL
        val textLp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        textLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        textLp.addRule(RelativeLayout.CENTER_VERTICAL)
        relativeLayout.addView(itemTextView, textLp)

        //右侧文字
        val midTextView = TextView(context)
        // Every row from this method gets the same id, so callers must search within the returned
        // layout, as addContentViewMiddle does.
        midTextView.id = R.id.id_value
        midTextView.setTextColor(midTextView.resources.getColor(R.color.color_80333333))
        midTextView.setPadding(dipToPixel(16f), 0, dipToPixel(16f), 0)
        midTextView.textSize = 14f
        midTextView.text = value
        midTextView.gravity = Gravity.CENTER_VERTICAL
        val textLp2 = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        textLp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        textLp2.addRule(RelativeLayout.CENTER_VERTICAL)
        relativeLayout.addView(midTextView, textLp2)

        return relativeLayout
    }

    /**
     * Builds a one-view row: a TextView with a trailing arrow icon. Taps are forwarded to listener
     * and ignored when it is null.
     */
    private fun getItemView(context: Context, value: String, listener: View.OnClickListener?): View {
        val itemTextView = MediumBoldTextView(context)
        itemTextView.setTextColor(itemTextView.resources.getColor(R.color.black_222222))
        itemTextView.setPadding(dipToPixel(16f), 0, dipToPixel(16f), 0)
        itemTextView.textSize = 16f
        itemTextView.text = value
        itemTextView.gravity = Gravity.CENTER_VERTICAL
        val drawableRight = context.resources.getDrawable(R.drawable.mine_more_icon)
        drawableRight.setBounds(
                0, 0,
                drawableRight.minimumWidth, drawableRight.minimumHeight
        )
        itemTextView.setCompoundDrawables(null, null, drawableRight, null)
        itemTextView.compoundDrawablePadding = dipToPixel(6f)
        itemTextView.setOnClickListener { v: View? ->
            listener?.onClick(v)
        }
        return itemTextView
    }

    /**
     * Builds a row with the title on the left and a Switch on the right. The container's empty
     * click listener makes the row absorb taps without toggling; only the Switch itself changes
     * state.
     */
    private fun getSwitchView(
            context: Context, value: String,
            listener: CompoundButton.OnCheckedChangeListener?, isCheckedValue: Boolean
    ): View {
        val relativeLayout = RelativeLayout(context)
        relativeLayout.setOnClickListener { }
        //左侧文字
        val itemTextView = MediumBoldTextView(context)
        itemTextView.setTextColor(itemTextView.resources.getColor(R.color.black_222222))
        itemTextView.setPadding(dipToPixel(16f), 0, dipToPixel(16f), 0)
        itemTextView.textSize = 16f
        itemTextView.text = value
        itemTextView.gravity = Gravity.CENTER_VERTICAL
        val textLp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        textLp.addRule(RelativeLayout.CENTER_VERTICAL)
        relativeLayout.addView(itemTextView, textLp)

        //右侧开关
        val switchItemView = Switch(context)
        switchItemView.thumbDrawable =
                switchItemView.resources.getDrawable(R.drawable.lib_res_switch_thumb)
        switchItemView.trackDrawable =
                switchItemView.resources.getDrawable(R.drawable.lib_res_switch_track)
        // Empty on and off texts leave only the custom thumb and track drawables visible.
        switchItemView.textOff = ""
        switchItemView.textOn = ""
        // The initial state is set before the change listener is attached, so it does not trigger
        // a config write.
        switchItemView.isChecked = isCheckedValue
        switchItemView.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            listener?.onCheckedChanged(buttonView, isChecked)
        }
        val itemLp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        itemLp.addRule(RelativeLayout.CENTER_VERTICAL)
        itemLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // The switch keeps a 20dp right margin, slightly wider than the 16dp padding used by the
        // text rows.
        itemLp.rightMargin = dipToPixel(20f)
        relativeLayout.addView(switchItemView, itemLp)
        return relativeLayout
    }

    //显示弹窗
    fun showLogoutDialog() {
        // The lambda logs out through the mine router and then closes settings. LogoutDialog
        // decides when, or whether, it is invoked.
        LogoutDialog(this) {
            mine().logout()
            finish()
        }.show()
    }


    /**
     * Sends an event through TrackUtils with this screen's view-tracking object. Extra fields are
     * added only when key1 is non-null: then key1 and value1 go in first, followed by page and
     * page_type. A call with just an event name sends an empty JSON object.
     */
    fun showTrack(
            event: String,
            key1: String? = null,
            value1: String? = null
    ) {
        TrackUtils.track(this.mViewTrack, event, JSONObject().apply {
            if (key1 != null) {
                putIfAbsent(this, key1, value1)
                putIfAbsent(this, "page", "系统设置页")
                putIfAbsent(this, "page_type", "systemset")
            }
        })
    }
}
