// The stand-in for the app's server: the update check and the download of the newer build.
package com.torbedor.stub.server

private const val DOWNLOAD_PATH = "/download/"

/**
 * The update record when it is newer than the caller's version (the common `p3`), else an empty
 * body ("no update"); its update_url is the download below, on this server ([baseUrl]).
 */
fun updateRoutes(data: ServerData, baseUrl: () -> String): List<Route> {
    val update = data.update
    return listOf(
        Route("GET", "/usercenter/upgrade/popup_info") { call ->
            if (update.versionCode <= call.int("p3")) return@Route null
            mapOf(
                "version_code" to update.versionCode, "force" to update.force, "max_pop_limit" to update.maxPopLimit,
                "pop_cycle" to update.popCycle, "updateContent" to update.content, "app_store_ready" to update.appStoreReady,
                "update_url" to baseUrl() + DOWNLOAD_PATH + update.fileName, "file_name" to update.fileName,
            )
        },
        // the build's bytes: a stand-in file of the record's size
        Route("GET", DOWNLOAD_PATH + update.fileName) { ByteArray(update.size) { (it % 251).toByte() } },
    )
}
