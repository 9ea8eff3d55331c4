/*
 * Builds the login guidance page entirely in code as a MultiType item view for LoginGuidanceData.
 * onCreateViewHolder assembles a RelativeLayout holding a bottom hint and a centred column, which
 * contains a title card and a row of two buttons. Each button is tagged so ViewHolder can find it
 * with findViewWithTag. onBindViewHolder then wires the buttons to the two constructor callbacks;
 * the item's own fields are never read.
 */
package com.torbedor.shortplay.player.ui.login

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.shortplay.feed.impl.R
import com.torbedor.utils.Util

/**
 * 登录引导页视图代理
 */
class LoginGuidanceDelegate(
    private val onLoginClick: () -> Unit,
    private val onWelfareClick: () -> Unit
) : ItemViewDelegate<LoginGuidanceData, LoginGuidanceDelegate.ViewHolder>() {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder {
        // 创建主容器
        val mainLayout = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            background = ContextCompat.getDrawable(context, R.drawable.login_guidance_background)
        }

        // 底部提示文字
        val bottomText = TextView(context).apply {
            text = "上滑继续观看短剧"
            // ARGB colour with alpha 0x8C (140 of 255), which is roughly 55% opaque black; the
            // subtitle and the welfare button reuse it.
            setTextColor(Color.parseColor("#8C000000"))
            textSize = 12f
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = Util.dipToPixel2(20)
            }
        }
        mainLayout.addView(bottomText)

        // 居中容器
        val centerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val padding = Util.dipToPixel2(20)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
                leftMargin = padding
                rightMargin = padding
            }
            // translationY moves the centred column down only when drawn, after layout, so the
            // bottom hint's position is unaffected.
            translationY = Util.dipToPixel2(20).toFloat()
        }

        // 顶部内容背景容器
        val topContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = ContextCompat.getDrawable(context, R.drawable.login_guidance_top_content_bg)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(Util.dipToPixel2(12), 0, Util.dipToPixel2(12), 0)
        }

        // 标题文字
        val titleText = TextView(context).apply {
            val title = "新用户登录7天可提现4.5元"
            val spannable = SpannableString(title)
            // With this title, "4.5" starts at index 10, so the span covers indices 10 to 13
            // exclusive. The -1 check leaves the text unstyled if the title is edited and no
            // longer contains "4.5".
            val start = title.indexOf("4.5")
            if (start != -1) {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#FC582D")),
                    start, start + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            text = spannable
            // This black is the base colour; the span above overrides it for the amount only.
            setTextColor(Color.BLACK)
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = Util.dipToPixel2(32)
            }
        }

        // 副标题文字
        val subtitleText = TextView(context).apply {
            text = "看视频领红包，提现秒到账"
            setTextColor(Color.parseColor("#8C000000"))
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = Util.dipToPixel2(4)
            }
        }

        // 金币红包图标
        val goldImage = ImageView(context).apply {
            setImageResource(R.drawable.ic_with_gold_red)
            layoutParams = LinearLayout.LayoutParams(
                Util.dipToPixel2(190),
                Util.dipToPixel2(190)
            ).apply {
                topMargin = Util.dipToPixel2(16)
                bottomMargin = Util.dipToPixel2(32)
            }
        }

        topContainer.addView(titleText)
        topContainer.addView(subtitleText)
        topContainer.addView(goldImage)

        // 按钮容器
        val buttonContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(48)
            ).apply {
                topMargin = Util.dipToPixel2(20)
            }
        }

        // 福利页按钮
        val cancelButton = Button(context).apply {
            text = "去福利页"
            setTextColor(Color.parseColor("#8C000000"))
            background = ContextCompat.getDrawable(context, R.drawable.login_guidance_button_left_bg)
            // A zero width with weight 1 on both buttons splits the row's remaining width equally.
            // The login button's 16 left margin is taken out before the split.
            layoutParams = LinearLayout.LayoutParams(
                0,
                Util.dipToPixel2(48),
                1f
            )
            textSize = 16f
            // Removing the default state list animator drops the platform Button's elevation and
            // press animation, so only the custom backgrounds are drawn.
            stateListAnimator = null
            // ViewHolder finds this button by this tag. If the tag no longer matches,
            // findViewWithTag returns null and assigning it to the non-null View field throws when
            // the holder is created.
            tag = WELFARE_BUTTON_TAG
        }

        // 登录按钮
        val loginButton = Button(context).apply {
            text = "立即登录"
            setTextColor(Color.WHITE)
            background = ContextCompat.getDrawable(context, R.drawable.base_button)
            layoutParams = LinearLayout.LayoutParams(
                0,
                Util.dipToPixel2(48),
                1f
            ).apply {
                leftMargin = Util.dipToPixel2(16)
            }
            textSize = 16f
            stateListAnimator = null
            tag = LOGIN_BUTTON_TAG
        }

        buttonContainer.addView(cancelButton)
        buttonContainer.addView(loginButton)

        // 组装视图层次
        centerLayout.addView(topContainer)
        centerLayout.addView(buttonContainer)
        mainLayout.addView(centerLayout)

        // Creating the holder resolves both buttons by tag once, so later binds need no lookups.
        val holder = ViewHolder(mainLayout)
        return holder
    }

    /**
     * Runs on every bind, and setOnClickListener replaces any earlier listener, so recycled
     * holders never stack handlers. The item argument is unused.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: LoginGuidanceData) {
        // 设置登录按钮点击事件
        holder.loginButton.setOnClickListener {
            onLoginClick()
        }

        // 设置福利页按钮点击事件
        holder.welFareButton.setOnClickListener {
            onWelfareClick()
        }
    }

    /**
     * An inner class so it can read the companion's private tag constants; each holder keeps a
     * reference to this delegate.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loginButton: View = itemView.findViewWithTag(LOGIN_BUTTON_TAG)
        val welFareButton: View = itemView.findViewWithTag(WELFARE_BUTTON_TAG)
    }

    /**
     * The tags only have to be unique within this view tree, since lookups start from the holder's
     * root view.
     */
    companion object {
        private const val LOGIN_BUTTON_TAG = "login_guidance_button_tag"
        private const val WELFARE_BUTTON_TAG = "welfare_button_tag"
    }
}
