package com.torbedor.ui.smartrefresh.header.material

import android.content.Context
import android.util.AttributeSet

/**
 * The app's name for SmartRefreshLayout's classic header (arrow, progress icon, text).
 */
class ClassicsHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    com.scwang.smart.refresh.header.ClassicsHeader(context, attrs)
