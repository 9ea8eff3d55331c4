package com.torbedor.shortplay.player.bean.content

/** A board of a theater channel's page and its dramas, as the server sends it. */
data class CusLocalSection(
	var id: String? = null,
	var resourceType: String? = null,
	var componentType: String? = null,
	var contentType: Int = 0,
	var title: String? = null,
	var desc: String? = null,
	var showMore: Boolean = false,
	var moreUrl: String? = null,
	var moreTitle: String? = null,
	var isHistoryShow: Boolean = false,
	var showInfo: String? = null,
	var shortPlayerList: MutableList<CusLocalShortPlay?> = mutableListOf(),
)

/** Where a channel's pages have got to. */
data class CusPageInfo(var curPage: Int? = null, var startCursor: Int? = null, var curCursor: Int? = null)
