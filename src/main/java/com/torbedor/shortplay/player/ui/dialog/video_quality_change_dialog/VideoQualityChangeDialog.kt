package com.torbedor.shortplay.player.ui.dialog.video_quality_change_dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.torbedor.app.vod.scene.data.model.Quality
import com.torbedor.base.bean.Clarity
import com.torbedor.shortplay.player.utils.DPs

/**
 * The clarities an episode of drama [theaterId] can play at, the current one ticked: a pick goes
 * to the select and quality listeners and closes the dialog; closing tells the dismiss listener.
 */
class VideoQualityChangeDialog : DialogFragment() {
    private var theaterId: String? = null
    private var clarity: Map<Int, Clarity> = emptyMap()
    private var current: Int? = null
    private var onSelect: ((Quality) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var onQuality: ((Quality) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            Quality.values().filter { clarity[it.value]?.urlForPhone() != null }.forEach { quality ->
                addView(TextView(context).apply {
                    text = if (quality.value == current) "✓ ${quality.descP}" else quality.descP
                    setTextColor(Color.BLACK)
                    setPadding(DPs.dp16, DPs.dp12, DPs.dp16, DPs.dp12)
                    setOnClickListener {
                        onSelect?.invoke(quality)
                        onQuality?.invoke(quality)
                        dismiss()
                    }
                })
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    /** Whether the dialog is for drama [theaterId]. */
    fun match(theaterId: String?): Boolean = theaterId == this.theaterId

    companion object {
        private const val TAG = "VideoQualityChangeDialog"

        /** Shows the clarities of [clarity], [cur] ticked; null when [fm] can no longer show a dialog. */
        fun showDialog(
            theaterId: String, fm: FragmentManager, clarity: Map<Int, Clarity>, cur: Int?,
            select: (Quality) -> Unit, dismiss: () -> Unit, quality: (Quality) -> Unit,
        ): VideoQualityChangeDialog? {
            if (fm.isStateSaved) return null
            return VideoQualityChangeDialog().apply {
                this.theaterId = theaterId
                this.clarity = clarity
                current = cur
                onSelect = select
                onDismiss = dismiss
                onQuality = quality
                show(fm, TAG)
            }
        }
    }
}
