/*
 * Maps the Cus network models of channels and sections into the app's Local models.
 * convertChannelModel and convertPlayModel are the entry points. They drop null entries and turn
 * null strings into empty ones. They also pass the channel down, so every converted LocalShortPlay
 * carries the channel and the section componentType it came from. Sections of type
 * billboard_one_feed are split so that each short play becomes its own LocalSection.
 */
package com.torbedor.shortplay.player.bean.content

import com.torbedor.app.contentstore.model.local.LocalChannelItemModel
import com.torbedor.app.contentstore.model.local.LocalSection
import com.torbedor.app.contentstore.model.local.LocalShortPlay
import com.torbedor.app.contentstore.model.local.LocalTag

object CusDataConvert {
	private fun convertChannelItemModel(channelItemModel: CusChannelItemModel): LocalChannelItemModel {
		return LocalChannelItemModel(
			key = channelItemModel.key ?: "",
			title = channelItemModel.title ?: "",
			url = channelItemModel.url ?: "",
			icon = channelItemModel.icon ?: "",
			catIds = channelItemModel.cateIds ?: ""
		)
	}

	private fun convertContentTag(cusLocalTag: List<CusLocalTag>): List<LocalTag> {
		val localTagList = ArrayList<LocalTag>()
		for (cusTag in cusLocalTag) {
			// Tags with null text are dropped instead of being kept as empty tags.
			if (cusTag.tag == null) continue
			localTagList.add(LocalTag(cusTag.tag ?: ""))
		}
		return localTagList
	}

	private fun convertLocalSection(
		channelItemModel: LocalChannelItemModel,
		it: CusLocalSection,
	): LocalSection {
		val shortPlayList = ArrayList<LocalShortPlay>()
		// Null plays are skipped, so the result can be shorter than the source list.
		for (item in it.shortPlayerList) {
			if (item != null) {
				shortPlayList.add(convertShortPlay(channelItemModel, item, it.componentType))
			}
		}
		return LocalSection(
			id = it.id ?: "",
			resourceType = it.resourceType ?: "",
			componentType = it.componentType ?: "",
			contentType = it.contentType,
			title = it.title ?: "",
			desc = it.desc ?: "",
			showMore = it.showMore,
			moreUrl = it.moreUrl ?: "",
			moreTitle = it.moreTitle ?: "",
			isHistoryShow = it.isHistoryShow,
			showInfo = it.showInfo ?: "",
			shortPlayerList = shortPlayList
		)
	}

	private fun convertShortPlay(
		channelItemModel: LocalChannelItemModel,
		cusShortPlay: CusLocalShortPlay,
		componentType: String?,
	): LocalShortPlay {
		// season is always null here, and the source CusLocalShortPlay object is also passed
		// positionally alongside the copied fields.
		return LocalShortPlay(
			id = cusShortPlay.id,
			shortPlayName = cusShortPlay.shortPlayName ?: "",
			currentCount = cusShortPlay.currentCount,
			targetCount = cusShortPlay.targetCount,
			coverUrl = cusShortPlay.coverUrl ?: "",
			completeStatus = cusShortPlay.completeStatus,
			movieClipsCover = cusShortPlay.movieClipsCover ?: "",
			movieClipsUrlH264 = cusShortPlay.movieClipsUrlH264 ?: "",
			movieClipsUrlH265 = cusShortPlay.movieClipsUrlH265 ?: "",
			firstChapterUrl = cusShortPlay.firstChapterUrl ?: "",
			collectCount = cusShortPlay.collectCount,
			favorCount = cusShortPlay.favorCount,
			favored = cusShortPlay.favored,
			collected = cusShortPlay.collected,
			introduce = cusShortPlay.introduce ?: "",
			contentTag = convertContentTag(cusShortPlay.contentTag),
			channelItemModel = channelItemModel,
			season = null,
			cusShortPlay,
			componentType = componentType
		)
	}

	fun convertChannelModel(cusChannelModel: CusChannelModel?): List<LocalChannelItemModel> {
		val channelList = ArrayList<LocalChannelItemModel>()
		// A null model gives an empty list, never null.
		if (cusChannelModel == null) return channelList
		cusChannelModel.list?.forEach { cusChannelItem ->
			if (cusChannelItem != null) {
				channelList.add(convertChannelItemModel(cusChannelItem))
			}
		}
		return channelList
	}

	fun convertPlayModel(
		channel: LocalChannelItemModel,
		contentStore: CusContentStore?,
	): List<LocalSection> {
		val localSectionList = ArrayList<LocalSection>()
		// A null store and a null section list both give an empty list.
		if (contentStore == null) return localSectionList
		val sectionList = contentStore.section ?: return localSectionList
		for (section in sectionList) {
			if (section == null) continue
			// Sections with a null or empty play list produce nothing, whatever their type.
			if (section.shortPlayerList.isNullOrEmpty()) continue
			when (section.componentType) {
				CusContentStore.billboard_one_feed -> {
					// 每个短剧单独转化为一个 LocalSection
					for (shortPlay in section.shortPlayerList) {
						if (shortPlay != null) {
							localSectionList.add(
								LocalSection(
									id = section.id ?: "",
									resourceType = section.resourceType ?: "",
									componentType = section.componentType ?: "",
									contentType = section.contentType,
									title = section.title ?: "",
									desc = section.desc ?: "",
									showMore = section.showMore,
									moreUrl = section.moreUrl ?: "",
									moreTitle = section.moreTitle ?: "",
									isHistoryShow = section.isHistoryShow,
									showInfo = section.showInfo ?: "",
									shortPlayerList = listOf(
										convertShortPlay(
											channelItemModel = channel,
											cusShortPlay = shortPlay,
											componentType = section.componentType
										)
									)
								)
							)
						}
					}

				}

				else -> {
					// Every other type maps one section to one LocalSection that holds all of its
					// non-null plays.
					localSectionList.add(convertLocalSection(channel, section))
				}
			}
		}
		return localSectionList
	}


}
