package com.torbedor.eva.main.impl.data

import com.torbedor.mmkvstore.KVStorage
import com.torbedor.utils.db.SPHelperTemp

/** Dramas put on the user's shelf ahead of time (e.g. by a campaign), and the shelf's "has a book" flag. */
object PreDataManager : KVStorage() {
    private const val STORE = "main_pre_data"
    private const val KEY_BOOKS = "pre_books"

    fun insertPreBook(id: String) {
        val books = obtainSP(STORE).getStringSet(KEY_BOOKS, emptySet()).orEmpty() + id
        doCommit(obtainEditor(STORE).putStringSet(KEY_BOOKS, books), true)
        SPHelperTemp.getInstance().setBoolean("sp_key_collected_book", true)
    }
}
