package com.torbedor.base.bean

/** An item of an episode list: the same drama and episode number make the same item. */
interface IEpisodesItemData {
    val episodesPlayId: String?
    val episodesOrder: Int?
}
