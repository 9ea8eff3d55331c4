/*
 * Wraps an optional task_list of OriginCoinTaskBean, which stays null when not given.
 */
package com.torbedor.incentive.redpackage.floatView.coinTask.bean

data class Task(val task_list: List<OriginCoinTaskBean>? = null)
