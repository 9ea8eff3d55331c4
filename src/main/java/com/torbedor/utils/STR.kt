package com.torbedor.utils

object STR {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

    /** Also true for the text "null" (any case), as left by string concatenation of a null. */
    @JvmStatic
    fun isEmptyNull(s: String?): Boolean = s.isNullOrEmpty() || s.equals("null", ignoreCase = true)
}
