/*
 * Loads an author's works page by page from the media list endpoint, and can also load pages
 * before the current one. getQueryParams builds forward requests from the inherited page, while
 * loadBefore uses its own beforePage and counts it down. It posts each backward result to the
 * loadBefore LiveData and prepends non-empty results with appendItemsToFront.
 */
package com.torbedor.shortplay.feed.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.shortplay.feed.viewmodel.repository.FeedRepository
import java.util.HashMap

class AuthorWorkFeedViewModel : AbsFeedViewModel() {
    override val feedRepository: FeedRepository = FeedRepository("/video/client/media/list")
    val loadBefore = MutableLiveData<List<VideoModel>?>()
    /**
     * Starts at -1, so loadBefore makes no request until something sets this to a positive page
     * number.
     */
    var beforePage = -1
    var isLoadingBefore = false
    private fun getBeforeQueryParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["author_code"] = authorCode
        params["page"] = beforePage.toString()
        params["size"] = pageSize.toString()
        Log.e("AuthorWorkFeedViewModel", "author_code:${authorCode},page:${page}")
        return params
    }

    override fun getQueryParams(isRefresh: Boolean): Map<String, String>? {
        val params = HashMap<String, String>()
        params["author_code"] = authorCode
        params["page"] = page.toString()
        params["size"] = pageSize.toString()
        Log.e("AuthorWorkFeedViewModel", "author_code:${authorCode},page:${page}")

        return params
    }

    // Loads the page before the current one and prepends its items to the feed.
    fun loadBefore() {
        Log.e("kpetrov", "loadBefore=${isLoadingBefore},beforePage=${beforePage}")

        // The flag keeps backward requests from overlapping, and a page of 0 or below stops
        // backward paging.
        if (beforePage > 0 && !isLoadingBefore) {
            isLoadingBefore = true
            launch({
                feedRepository.getVideoItemsProxy(getBeforeQueryParams())
            }, { pair ->
                isLoadingBefore = false
                // Only a non-empty result moves beforePage down, for example from 3 to 2; a null
                // or empty result leaves it unchanged, so the next call asks for the same page
                // again.
                if (pair != null && (pair.first?.size ?: 0) > 0) beforePage -= 1
                loadBefore.postValue(pair?.first)
                pair?.first?.let { if (it.isNotEmpty()) appendItemsToFront(it) }
            }, { isLoadingBefore = false })
        }
    }

}
