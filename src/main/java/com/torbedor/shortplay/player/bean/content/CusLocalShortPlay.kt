package com.torbedor.shortplay.player.bean.content

/** A drama as the theater's server sends it. */
data class CusLocalShortPlay(
	var id: Long = 0,
	var shortPlayName: String? = null,
	var currentCount: Int = 0,
	var targetCount: Int = 0,
	var coverUrl: String? = null,
	var completeStatus: Int = 0,
	var movieClipsCover: String? = null,
	var movieClipsUrlH264: String? = null,
	var movieClipsUrlH265: String? = null,
	var firstChapterUrl: String? = null,
	var collectCount: Int = 0,
	var favorCount: Int = 0,
	var favored: Boolean = false,
	var collected: Boolean = false,
	var introduce: String? = null,
	var contentTag: List<CusLocalTag> = emptyList(),
	/** The episode the user got to; null when the drama was never watched. */
	var readProgressEpisode: CusReadProgressEpisode? = null,
)

data class CusLocalTag(var tag: String? = null)

data class CusReadProgressEpisode(var episodeOrder: Int = 1)
