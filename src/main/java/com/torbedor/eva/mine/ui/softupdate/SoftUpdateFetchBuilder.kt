package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.net.api.IHttpBuilder

/**
 * 带 url 参数的默认构造配置：用于设置 URL 与额外 builder。
 */
internal class SoftUpdateFetchBuilder(
    val url: String, // 请求地址
    val builder: (IHttpBuilder) -> Unit, // 额外请求配置
) : (IHttpBuilder) -> Unit {
    override fun invoke(fetch: IHttpBuilder) {
        // The URL goes in before the extra builder, which can then add params on top.
        fetch.url = url
        builder(fetch)
    }
}
