package com.torbedor.app.vod.scene.api

import androidx.lifecycle.LiveData

/** The items of a feed, as a page view shows them; the feed view models are one. */
interface IVideoDataSource {
    val dataSource: LiveData<List<VodItem>>
}
