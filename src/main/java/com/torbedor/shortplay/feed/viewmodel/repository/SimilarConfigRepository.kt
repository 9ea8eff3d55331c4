package com.torbedor.shortplay.feed.viewmodel.repository

/** The similar-drama settings of the recommend feed; nothing is asked of it yet. */
class SimilarConfigRepository : BaseRepository()
