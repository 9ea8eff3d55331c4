/*
 * Shared do-nothing download request configuration; invoking it leaves the builder unchanged.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.net.api.IHttpBuilder

/**
 * 下载请求的默认配置：不做任何额外设置。
 */
private object DownloadWithRetriesNoOpBuilder : (IHttpBuilder) -> Unit {
    override fun invoke(builder: IHttpBuilder) = Unit
}
