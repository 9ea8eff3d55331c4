/*
 * Pages collected items from the collect_list endpoint with a cursor rather than a page number.
 */
package com.torbedor.shortplay.feed.viewmodel

import com.torbedor.shortplay.feed.viewmodel.repository.FeedRepository
import java.util.HashMap

class CollectFeedViewModel : AbsFeedViewModel() {
    override val feedRepository: FeedRepository = FeedRepository("/video/client/social/collect_list")
    override fun getQueryParams(isRefresh: Boolean): Map<String, String>? {
        val params = HashMap<String, String>()
        params["size"] = pageSize.toString()
        params["cursor"] = cursor.toString()
        // Fixed filter, so only the video group is requested regardless of refresh.
        params["group_type"] = "video"
        return params
    }
}
