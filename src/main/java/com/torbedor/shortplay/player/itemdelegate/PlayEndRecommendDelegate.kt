/*
 * Builds the recommendation page in code. Every bind clears it and adds one header row, then one
 * tappable row for each recommended drama.
 */
package com.torbedor.shortplay.player.itemdelegate

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewDelegate
import com.torbedor.shortplay.player.bean.PlayEndRecommendBean
import com.torbedor.shortplay.player.utils.DPs

/** The page after a drama's last episode: the dramas recommended next, each played on a tap ([onPick]). */
class PlayEndRecommendDelegate(
    private val onPick: (PlayEndRecommendBean.RecommendBean) -> Unit,
) : ItemViewDelegate<PlayEndRecommendBean, PlayEndRecommendDelegate.ViewHolder>() {

    class ViewHolder(val page: LinearLayout) : RecyclerView.ViewHolder(page)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): ViewHolder = ViewHolder(LinearLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
    })

    override fun onBindViewHolder(holder: ViewHolder, item: PlayEndRecommendBean) {
        // Holders are reused, so rows from the previous item are removed first.
        holder.page.removeAllViews()
        // A null list leaves only the header. Two recommendations give three rows.
        val rows = listOf<Pair<String, (() -> Unit)?>>("当前内容已播完，为你推荐" to null) +
            item.list.orEmpty().map { bean -> "看《${bean.name}》" to { onPick(bean) } }
        rows.forEach { (text, click) ->
            holder.page.addView(TextView(holder.page.context).apply {
                this.text = text
                textSize = 16f
                setTextColor(Color.WHITE)
                setPadding(DPs.dp16, DPs.dp12, DPs.dp16, DPs.dp12)
                // The header has no click action, so it gets no listener. Each other row passes
                // its own bean to onPick.
                click?.let { setOnClickListener { it() } }
            })
        }
    }
}
