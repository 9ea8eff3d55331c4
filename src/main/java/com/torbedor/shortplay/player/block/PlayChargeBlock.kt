package com.torbedor.shortplay.player.block

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.torbedor.app.view.block.Block
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.base.utils.toRmb
import com.torbedor.shortplay.feed.viewmodel.EpisodesDetailsFeedViewModel

/**
 * A locked episode's charge panel over its page: the episode's price, the user's wallet and one
 * button that asks the player for the recharge page again (chargeClick). It shows when the player
 * puts the charge data on the page ("event_show_charge_page", "event_show_unlock_page"), and goes
 * when the page is bound to another episode.
 */
class PlayChargeBlock : Block() {
    private var price: TextView? = null
    private var wallet: TextView? = null
    private var shownFor: VideoModel? = null

    override fun onCreateView(inflater: LayoutInflater?, parent: ViewGroup?): View {
        putData(this)
        val context = parent!!.context
        fun text(label: String?) = TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 24)
        }
        return LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xCC000000.toInt())
            visibility = View.GONE
            // taps on the panel stay off the page under it (its pause and play)
            isClickable = true
            price = text(null).also(::addView)
            wallet = text(null).also(::addView)
            addView(text("充值解锁").apply {
                setBackgroundColor(Color.parseColor("#FF5A36"))
                setOnClickListener { getFragment()?.let { ViewModelProvider(it)[EpisodesDetailsFeedViewModel::class.java].chargeClick.value = true } }
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated() {
        getObservable("event_show_charge_page", Boolean::class.java).subscribe { show() }
        getObservable("event_show_unlock_page", VirtualAccountBean::class.java).subscribe { bean ->
            wallet?.text = "余额 ${(bean.smallAccountAmount / 100f).toString().toRmb()}元"
            show()
        }
        getObservable("view_holder_bind", Boolean::class.java).subscribe {
            if (getData(VideoModel::class.java) !== shownFor) {
                shownFor = null
                view?.visibility = View.GONE
            }
        }
    }

    /** Over the page's episode, when that one is locked. */
    private fun show() {
        val episode = getData(ExternalVideoModel::class.java)?.takeIf { it.canPlay != 1 } ?: return
        shownFor = episode
        price?.text = "本集需解锁：${episode.price}"
        view?.visibility = View.VISIBLE
    }
}
