package com.torbedor.eva.mine.util

import com.torbedor.utils.extension.dp

/** dp to px on the system's density, rounded. */
fun dipToPixel(dip: Float): Int = (dip.dp + 0.5f).toInt()
