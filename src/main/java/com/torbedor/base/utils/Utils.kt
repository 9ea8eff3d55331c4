package com.torbedor.base.utils

import java.math.BigDecimal

object Utils {
    object Num {
        /** The number as written, without trailing zeros: 1.50f gives "1.5", 2.0f gives "2". */
        fun toStr(v: Float): String =
            if (v.isFinite()) BigDecimal(v.toString()).stripTrailingZeros().toPlainString() else v.toString()
    }
}
