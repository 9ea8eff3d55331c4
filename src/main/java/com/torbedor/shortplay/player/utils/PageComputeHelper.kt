package com.torbedor.shortplay.player.utils

/** The episode player loads a drama in pages of [PAGE_SIZE] episodes; orders count from 1. */
object PageComputeHelper {
    const val PAGE_SIZE = 30

    /** The page (from 1) of episode [order]: 1..30 give 1, 31 gives 2. */
    fun getPage(order: Int): Int = (order - 1) / PAGE_SIZE + 1

    /** The first order of [order]'s page: 45 gives 31. */
    fun getPageStartIndex(order: Int): Int = (getPage(order) - 1) * PAGE_SIZE + 1
}
