/*
 * Fetches the theater's board pages and the wish list by HTTP GET through BaseRepository.getData,
 * each wrapped in a cold Flow that sends its request only when collected and emits one value. Both
 * URLs are http().getHostPath() joined with a ContentConstant path.
 */
package com.torbedor.shortplay.player.ui.fragment.theader_page

import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.shortplay.feed.viewmodel.repository.BaseRepository
import com.torbedor.shortplay.player.bean.WishListBean
import com.torbedor.shortplay.player.bean.content.CusContentStore
import com.torbedor.shortplay.player.ui.content.ContentConstant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The theater's boards of dramas and the visitor's wish list, from the app's server. */
class TheaterContentGroupFragRepo : BaseRepository() {

    /**
     * list defaults to null, so the fallback WishList() emitted on a null getData result has no
     * list; readers must handle null.
     */
    class WishList(val list: List<WishListBean>? = null)

    /** One page of a channel's boards (only board [id] when given). */
    fun fetchTheaterListFlow(
        channelKey: String?,
        arithmetic_id: String?,
        channelSource: String?,
        id: String?,
        pageNumber: Int,
        offset: String?,
        cursor: String?,
    ): Flow<CusContentStore> = flow {
        /**
         * Nullable arguments go into the map as they are; only pageNumber is converted, to its
         * decimal string, e.g. 2 becomes "2".
         */
        val params = hashMapOf(
            "channelKey" to channelKey, "arithmetic_id" to arithmetic_id, "channelSource" to channelSource, "id" to id,
            "pageNumber" to pageNumber.toString(), "offset" to offset, "cursor" to cursor,
        )
        /**
         * A null result becomes an empty CusContentStore, so collectors never receive null.
         */
        emit(getData<CusContentStore>(http().getHostPath() + ContentConstant.URL_SHORT_PLAY_LIST, params, Method.GET) ?: CusContentStore())
    }

    fun fetchWishListFlow(): Flow<WishList> = flow {
        // The wish list takes no query parameters, hence the empty HashMap.
        emit(getData<WishList>(http().getHostPath() + ContentConstant.URL_WISH_LIST, HashMap(), Method.GET) ?: WishList())
    }
}
