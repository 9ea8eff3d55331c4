package com.torbedor.shortplay.player.bean.content

/** The theater's channels (tabs), as the server sends them. */
data class CusChannelModel(var list: List<CusChannelItemModel?>? = null)

data class CusChannelItemModel(
	var key: String? = null,
	var title: String? = null,
	var url: String? = null,
	var icon: String? = null,
	var cateIds: String? = null,
	var arithmetic_id: String? = null,
	var source: Int? = null,
)
