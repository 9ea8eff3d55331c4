package com.torbedor.app.contentstore.model.local

/** A channel (tab) of the theater's content store. */
data class LocalChannelItemModel(val key: String, val title: String, val url: String, val icon: String, val catIds: String)

data class LocalTag(val tag: String)

/** A board of a channel page, with its dramas. */
data class LocalSection(
    val id: String,
    val resourceType: String,
    val componentType: String,
    val contentType: Int,
    val title: String,
    val desc: String,
    val showMore: Boolean,
    val moreUrl: String,
    val moreTitle: String,
    val isHistoryShow: Boolean,
    val showInfo: String,
    val shortPlayerList: List<LocalShortPlay>,
)

/** A drama of the content store; [source] is the server's record it was made from. */
data class LocalShortPlay(
    val id: Long,
    val shortPlayName: String,
    val currentCount: Int,
    val targetCount: Int,
    val coverUrl: String,
    val completeStatus: Int,
    val movieClipsCover: String,
    val movieClipsUrlH264: String,
    val movieClipsUrlH265: String,
    val firstChapterUrl: String,
    val collectCount: Int,
    val favorCount: Int,
    val favored: Boolean,
    val collected: Boolean,
    val introduce: String,
    val contentTag: List<LocalTag>,
    val channelItemModel: LocalChannelItemModel,
    val season: Any?,
    val source: Any?,
    val componentType: String?,
)
