package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.episode

import com.torbedor.app.vod.scene.api.VodItem

/** The episodes an episode chooser offers. */
interface EpisodeDataSource<T> {
    fun episodes(): List<T>
}

/** Told which episode the user picked in an episode chooser. */
interface IChooseEpisode {
    fun onChooseEpisode(episode: VodItem)
}

/** The drama the chooser's episodes belong to. */
class CurrentEpisodeInfo(val currentPlayId: String?, val name: String?)
