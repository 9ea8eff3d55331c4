package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.net.api.IHttpBuilder

/**
 * 带 URL 的下载请求配置：先设置下载地址，再执行额外配置。
 *
 * @param url 下载地址
 * @param builder 额外自定义下载请求配置（可为 [DownloadWithRetriesNoOpBuilder]）
 */
private class DownloadWithRetriesBuilder(
    val url: String,
    val builder: (IHttpBuilder) -> Unit,
) : (IHttpBuilder) -> Unit {
    override fun invoke(download: IHttpBuilder) {
        // The URL is assigned first, so the extra builder runs afterwards and can still change it.
        download.url = url
        builder(download)
    }
}
