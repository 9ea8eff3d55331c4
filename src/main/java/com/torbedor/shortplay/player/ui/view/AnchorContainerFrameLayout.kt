package com.torbedor.shortplay.player.ui.view

import android.content.Context
import android.widget.FrameLayout

/** The slot a page's anchor ad is put into. */
class AnchorContainerFrameLayout(context: Context) : FrameLayout(context)
