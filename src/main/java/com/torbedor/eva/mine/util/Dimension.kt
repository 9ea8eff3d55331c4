package com.torbedor.eva.mine.util

import com.torbedor.utils.extension.dp

/** dp to px on the system's density, rounded. */
fun dipToPixel(height: Float): Int = (height.dp + 0.5f).toInt()
