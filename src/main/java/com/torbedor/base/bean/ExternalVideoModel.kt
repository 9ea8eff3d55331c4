package com.torbedor.base.bean

import com.torbedor.app.vod.scene.data.model.Collect
import com.torbedor.app.vod.scene.data.model.CollectionInfo
import com.torbedor.app.vod.scene.data.model.Favor
import com.torbedor.app.vod.scene.data.model.VideoModel

/**
 * An episode of a drama as the server describes it, beyond what [VideoModel] holds: its episode id
 * and name, whether it may be played, its price and tags, and how far the user watched it.
 */
class ExternalVideoModel() : VideoModel(), IEpisodesItemData {

    /** The first episode of a drama delivered by a campaign (hoist). */
    constructor(
        vid: String, imgUrl: String, url: String, desc: String, duration: Int, collectionInfo: CollectionInfo?,
    ) : this() {
        this.vid = vid
        this.cover = imgUrl
        this.url = url
        this.desc = desc
        this.duration = duration.toLong()
        this.collectionInfo = collectionInfo
    }

    /** A drama of the theater's content store; [title] becomes the description. */
    constructor(
        vid: String, cover: String, pcCover: String, title: String, favor: Favor, collect: Collect,
        collectionInfo: CollectionInfo?,
    ) : this() {
        this.vid = vid
        this.cover = cover
        this.pcCover = pcCover
        this.desc = title
        this.favor = favor
        this.collect = collect
        this.collectionInfo = collectionInfo
    }

    var cover: String = ""
    var pcCover: String = ""
    var favor: Favor? = null

    /** Inserted into the recommend feed from a campaign delivery. */
    var isHoistVideo: Boolean = false
    var hoistClickTime: String = ""
    var fromSource: String = ""

    /** Seek to [seekTo] (ms) once, when the item starts playing. */
    var needSeek: Boolean = false
    var seekTo: Long = 0

    var chainId: String? = null
    var juJiId: String? = null
    var juJiName: String? = null

    /** 1: the user may play this episode. */
    var canPlay: Int = 1
    var sourceType: Int = 0
    var price: Int = 0
    var sectionTag: SectionTagInfo? = null
    var contentTag: List<ContentTag>? = null
    var csjEpisodeId: String? = null

    /** The play URLs by clarity (a Quality's value), when the server sends them. */
    var clarity: Map<Int, Clarity>? = null

    private var progress: Long = 0

    /** How far the user watched this episode, ms; written with [setWatchProgress]. */
    val watchProgress: Long
        get() = progress

    fun setWatchProgress(progress: Long) {
        this.progress = progress
    }

    override val episodesPlayId: String?
        get() = collectionInfo?.playId

    override val episodesOrder: Int?
        get() = collectionInfo?.order

    /**
     * Takes over what a fresh copy of the same episode knows: its play state and price, its url when
     * it has one, and its progress when it has one.
     */
    fun update(other: ExternalVideoModel) {
        if (other.url.isNotEmpty()) url = other.url
        canPlay = other.canPlay
        price = other.price
        if (other.progress > 0) progress = other.progress
    }
}

/** A label of a drama, e.g. its genre. */
class ContentTag(var tag_value: String? = null)

/** The play url, as `import com.torbedor.base.bean.url` names it; it is [VideoModel.url]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
var ExternalVideoModel.url: String
    get() = (this as VideoModel).url
    set(value) {
        (this as VideoModel).url = value
    }
