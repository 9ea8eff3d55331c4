/*
 * Shows a drama's detail page built in code from intent extras, with a button that hands the drama
 * to the player provider and then closes the page. gotoShortPlayDetailPage is the way in: it
 * writes the extras under the companion's keys, and onCreate reads them back under the same keys.
 */
package com.torbedor.shortplay.player.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.base.EvaActivity
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.extension.dpToPx

/** A drama's detail page: its name, episode count and introduction, and a button that plays it on. */
class ShortPlayDetailActivity : EvaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val playId = intent.getStringExtra(KEY_PLAY_ID).orEmpty()
        // Without the extra the page offers episode 1, and the count line shows 0 when KEY_COUNT
        // is missing.
        val order = intent.getIntExtra(KEY_ORDER, 1)
        val padding = 16.dpToPx().toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = intent.getStringExtra(KEY_PLAY_NAME)
                textSize = 20f
                setTextColor(Color.BLACK)
            })
            addView(TextView(context).apply { text = "共${intent.getIntExtra(KEY_COUNT, 0)}集" })
            addView(TextView(context).apply { text = intent.getStringExtra(KEY_DESC) })
            addView(Button(context).apply {
                text = "播放第${order}集"
                setOnClickListener {
                    // Without a player provider nothing plays, but the page still finishes.
                    IPlayerProvider.insOrNull()?.goEpisodesPlay(order, playId, Bundle().apply { putString("from_scene", "短剧详情页") })
                    finish()
                }
            })
        })
    }

    companion object {
        private const val KEY_PLAY_ID = "playId"
        private const val KEY_PLAY_NAME = "playName"
        private const val KEY_ORDER = "order"
        private const val KEY_COUNT = "count"
        private const val KEY_DESC = "desc"

        /** Opens the page of drama [playId], seen at episode [order] of [count]; the episode's id and name and the cover are not shown. */
        fun gotoShortPlayDetailPage(
            playId: String, playName: String, juJiId: String, juJiName: String, order: Int, count: Int, desc: String, cover: String,
        ) {
            // Starts from the top activity when there is one, else from the application context.
            val from = ActivityStack.getInstance().topActivity ?: ContextUtils.getContext()
            val intent = Intent(from, ShortPlayDetailActivity::class.java)
                .putExtra(KEY_PLAY_ID, playId).putExtra(KEY_PLAY_NAME, playName).putExtra(KEY_ORDER, order)
                .putExtra(KEY_COUNT, count).putExtra(KEY_DESC, desc)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (from !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            from.startActivity(intent)
        }
    }
}
