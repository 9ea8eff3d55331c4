package com.torbedor.app.util

/** Marks the branch taken on a condition; does nothing. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun DoElse(condition: Boolean) {
}

/** Marks the branch taken when a condition is false; does nothing. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun NotDoElse(condition: Boolean) {
}
