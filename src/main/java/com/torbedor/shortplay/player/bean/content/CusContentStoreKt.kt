/*
 * Extension functions turn a CusLocalShortPlay into the player's ExternalVideoModel, with its
 * favor, collect and collection parts. One set reads counts and text from a given LocalShortPlay.
 * The other set reads them from the receiver itself and turns null text into empty strings. Both
 * take the current episode from the receiver's readProgressEpisode.
 */
@file:JvmName("CusContentStoreKt")

package com.torbedor.shortplay.player.bean.content

import com.torbedor.app.contentstore.model.local.LocalShortPlay
import com.torbedor.app.vod.scene.data.model.Collect
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.Favor
import com.torbedor.base.bean.ExternalVideoModel
import com.torbedor.utils.LOG

fun CusLocalShortPlay.getCollect(shortPlay: LocalShortPlay): Collect = Collect().apply {
	status = shortPlay.collected
	count = shortPlay.collectCount
}

/**
 * customTotalEpisode is fixed at 1, and the current episode falls back to 1 when there is no read
 * progress, even though the other fields come from shortPlay.
 */
fun CusLocalShortPlay.getCollectionInfo(shortPlay: LocalShortPlay): CollectionInfo =
	CollectionInfo(
		title = shortPlay.shortPlayName,
		id = shortPlay.id.toString(),
		totalEpisode = shortPlay.currentCount,
		customTotalEpisode = 1,
		cover = shortPlay.coverUrl,
		currentEpisode = readProgressEpisode?.episodeOrder ?: 1
	)

fun CusLocalShortPlay.getFavor(shortPlay: LocalShortPlay): Favor = Favor().apply {
	status = shortPlay.favored
	count = shortPlay.favorCount
}


fun CusLocalShortPlay.objToVideoItem(shortPlay: LocalShortPlay): ExternalVideoModel? {

	// Any exception while building the model gives null with nothing logged, unlike toVideoItem,
	// which logs the stack trace.
	return try {
		ExternalVideoModel(
			vid = shortPlay.id.toString(),
			cover = shortPlay.coverUrl,
			pcCover = "",
			title = shortPlay.introduce,
			favor = getFavor(shortPlay),
			collect = getCollect(shortPlay),
			collectionInfo = getCollectionInfo(shortPlay)
		)
	} catch (e: Exception) {
		return null
	}
}

fun CusLocalShortPlay.toVideoItem(): ExternalVideoModel? = try {
	ExternalVideoModel(
		vid = id.toString(),
		cover = coverUrl ?: "",
		pcCover = "",
		title = introduce ?: "",
		favor = getFavor(),
		collect = getCollect(),
		collectionInfo = getCollectionInfo()
	)
} catch (e: Exception) {
	LOG.E("CusLocalShortPlay.toVideoItem", e.stackTraceToString())
	null
}

fun CusLocalShortPlay.getCollect(): Collect = Collect().apply {
	status = collected
	count = collectCount
}

fun CusLocalShortPlay.getFavor(): Favor = Favor().apply {
	status = favored
	count = favorCount
}

fun CusLocalShortPlay.getCollectionInfo(): CollectionInfo = CollectionInfo(
	title = shortPlayName ?: "",
	id = id.toString(),
	totalEpisode = currentCount,
	customTotalEpisode = 1,
	cover = coverUrl ?: "",
	currentEpisode = readProgressEpisode?.episodeOrder ?: 1
)
