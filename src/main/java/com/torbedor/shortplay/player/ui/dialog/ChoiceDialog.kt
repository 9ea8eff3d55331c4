package com.torbedor.shortplay.player.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torbedor.utils.extension.dpToPx

/** The player's small dialogs: a message over a column of buttons; a button closes the dialog, then acts. */
open class ChoiceDialog(context: Context) : Dialog(context) {

    /** Shows [message] over [buttons], each a label and its action. */
    protected fun content(message: String, vararg buttons: Pair<String, () -> Unit>) {
        val padding = 16.dpToPx().toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.WHITE)
            addView(TextView(context).apply {
                text = message
                textSize = 16f
                setTextColor(Color.BLACK)
            })
            buttons.forEach { (label, action) ->
                addView(Button(context).apply {
                    text = label
                    setOnClickListener {
                        dismiss()
                        action()
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        })
    }
}
