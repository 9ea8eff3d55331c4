/*
 * Replaces the update request's params with a fresh map whose only key is package, mapped to the
 * application ID.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.net.api.IHttpBuilder
import com.torbedor.utils.APPUtil

/**
 * 更新检查请求的参数配置：携带应用包名。
 */
internal object SoftUpdateRequestParams : (IHttpBuilder) -> Unit {
    override fun invoke(builder: IHttpBuilder) {
        builder.params = mutableMapOf(
            "package" to APPUtil.APPLICATION_ID
        )
    }
}
