package com.torbedor.shortplay.player.ad

/**
 * Removes through the iterator, avoiding ConcurrentModificationException, and returns the matches
 * in iteration order.
 */
fun <T> MutableCollection<T>.removeAndReturn(predicate: (T) -> Boolean): List<T> {
    val removedElements = mutableListOf<T>()
    val iterator = iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (predicate(element)) {
            removedElements.add(element)
            iterator.remove()
        }
    }
    return removedElements
}
