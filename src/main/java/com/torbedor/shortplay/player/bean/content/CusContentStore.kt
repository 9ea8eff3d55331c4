/*
 * Holds one channel page of sections, paging info and banners, and updates it as later pages
 * arrive. appendNewPageData replaces the content on page 1 and otherwise appends only sections
 * whose componentType is in the caller's type array, using enableSections as the filter.
 * trimToExposedItems later cuts the stored sections in place, back to the last adapter position
 * that was shown. The companion constants are the componentType values that the filtering and
 * trimming compare against.
 */
package com.torbedor.shortplay.player.bean.content

import com.alibaba.fastjson.annotation.JSONField
import com.google.gson.annotations.SerializedName

data class CusContentStore(
	@SerializedName("list") @JSONField(name = "list") var section: MutableList<CusLocalSection>? = null,
	@SerializedName("page_info") @JSONField(name = "page_info") var pageInfo: CusPageInfo? = null,
	var banner_list: MutableList<CusLocalSection>? = null,
) {

	/**
	 * 将一页(二级分页)数据追加到当前[CusContentStore]存储体中
	 * 思路:
	 *  第一页直接替换；否则取出新数据中期望的板块 -> 非空时追加
	 * */
	fun appendNewPageData(typeAry: Array<String>?, new: CusContentStore) {
		// Paging info is replaced on every call, even when nothing is appended below.
		pageInfo = new.pageInfo

		if (new.pageInfo?.curPage == 1) {
			section = new.section
			banner_list = new.banner_list
		} else {
			// A null or empty typeAry makes enableSections return null, so later pages then add
			// nothing.
			new.enableSections(typeAry)?.let {
				if (it.isEmpty()) {
					return
				}
				section?.addAll(it)
			}
		}
	}

	/**
	 * 获取section中最后一个可用的section
	 */
	@Deprecated(message = "暂时弃用")
	fun enableSection(): CusLocalSection? {
		// Only the four billboard types count, so ad_banner_shorttv and billboard_ranking sections
		// are passed over.
		return section?.lastOrNull {
			when (it.componentType) {
				billboard_1_ranking,
				billboard_3_N,
				billboard_3_n_feed,
				billboard_one_feed -> true

				else -> false
			}
		}
	}

	/**
	 * 获取所有存在点位 的 渲染数据
	 * */
	fun enableSections(typeAry: Array<String>?): MutableList<CusLocalSection>? {
		if (typeAry == null || typeAry.isEmpty()) return null
		return section?.filter { typeAry.contains(it.componentType) }?.toMutableList()
	}

	fun trimToExposedItems(
		lastExposedAdapterPosition: Int,
		typeAry: Array<String>?,
		isHorListMode: Boolean = false
	) {
		if (lastExposedAdapterPosition < 0) return
		val sec = section ?: return

		// 横向列表模式：直接按位置截断，不依赖 Section
		if (isHorListMode) {
			// Each section counts as one adapter position here. For example, position 2 keeps the
			// first 3 sections.
			val keepCount = lastExposedAdapterPosition + 1
			if (keepCount < sec.size) {
				val keep = sec.take(keepCount)
				sec.clear()
				sec.addAll(keep)
			}
			return
		}

		val typeSet = typeAry?.toSet() ?: return

		val toRemove = mutableListOf<CusLocalSection>()
		var listOffset = 0
		var isMatch = false
		// listOffset counts adapter positions. An ad banner takes one position, a listed billboard
		// section takes one per short play, and any other type takes none. Sections whose type is
		// not in typeSet are never removed.
		for (section in sec) {
			if (section.componentType in typeSet) {
				// 已越过曝光位置，后续板块全部移除
				if (isMatch) {
					toRemove.add(section)
					continue
				}
				when (section.componentType) {
					ad_banner_shorttv -> {
						if (listOffset <= lastExposedAdapterPosition) {
							listOffset++
							continue
						} else {
							toRemove.add(section)
							isMatch = true
						}
					}

					billboard_1_ranking,
					billboard_3_N,
					billboard_3_n_feed,
					billboard_one_feed -> {
						val prev = listOffset
						listOffset += section.shortPlayerList.size
						if (listOffset <= lastExposedAdapterPosition + 1) continue

						// Example: position 4 with prev 1 and six plays gives an offset of 7,
						// which is more than 5. So the first 4 plays (positions 1 to 4) stay, and
						// every later matching section is removed.
						val keepCount = (lastExposedAdapterPosition + 1) - prev
						if (keepCount > 0) {
							val keep = section.shortPlayerList.take(keepCount)
							section.shortPlayerList.clear()
							section.shortPlayerList.addAll(keep)
						} else {
							// 极端情况：当前板块起始就超过曝光位置，移除整个板块
							toRemove.add(section)
						}
						isMatch = true
					}

					else -> {}
				}
			}
		}
		sec.removeAll(toRemove)
	}

	/**
	 * 获取section中最后一个组件类型在[typeAry]中的section
	 */
	fun enableSection(typeAry: Array<String>?): CusLocalSection? {
		if (typeAry == null || typeAry.isEmpty()) {
			return null
		}
		return section?.lastOrNull {
			typeAry.contains(it.componentType)
		}
	}

	companion object {
		const val ad_banner_shorttv: String = "ad_banner_shorttv"

		const val billboard_ranking: String = "billboard_ranking"

		const val billboard_1_ranking: String = "billboard_1_ranking"

		const val billboard_3_N: String = "billboard_3_N"

		const val billboard_3_n_feed: String = "billboard_3_n_feed"

		const val billboard_one_feed: String = "billboard_one_feed"
	}
}
