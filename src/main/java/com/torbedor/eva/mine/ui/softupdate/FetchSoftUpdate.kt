/*
 * Fetches update info for the app's package from url and parses the body into a SoftUpdateBean. If
 * a newer version exists, it posts the update dialog; if isCheck is true and there is none, it
 * posts a no-update toast. Request failures are logged. Every path that does not show the dialog
 * ends by clearing SoftUpdate.isRequesting and calling SoftUpdate.done through HandlerUtil.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.eva.mine.entity.SoftUpdateBean
import com.torbedor.eva.mine.impl.R
import com.torbedor.utils.APPUtil
import com.torbedor.utils.ContextUtils
import com.torbedor.utils.HandlerUtil
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil

/**
 * 请求更新信息：有新版本时展示更新弹窗，主动检查且无新版本时提示无更新。
 */
internal suspend fun fetchSoftUpdate(
    url: String,
    isCheck: Boolean,
    completeOnce: () -> Unit,
) {
    val result = runCatching {
        // SoftUpdateFetchBuilder sets the URL, then SoftUpdateRequestParams adds the package
        // parameter.
        val response = httpFetcher().fetch(SoftUpdateFetchBuilder(url, SoftUpdateRequestParams))
        // Any status from 400 up, such as 404 or 500, becomes a failure of result.
        if (response.code >= 400) {
            throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
        }
        // 按目标类型 String 转换响应
        val data: String = response.body.string
            ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(response)
        GenericResult<SoftUpdateBean>(data, SoftUpdateBean::class.java)
    }
    // Runs only when the fetch succeeded; its own failures are never checked, so they fall through
    // to the final cleanup.
    result.getOrNull()?.runCatching {
        val bean = body
        if (bean != null) {
            // A version_code of 0 or below never counts as newer; 120 against an installed 118
            // shows the dialog. A null body skips all of this.
            if (bean.version_code > 0 && bean.version_code > APPUtil.VERSION_CODE) {
                if (isCheck) {
                    HandlerUtil.postDelay(0L) {
                        if (!SoftUpdate.showUpdateDialog(bean, true, completeOnce)) {
                            SoftUpdate.done("showUpdateDialog", completeOnce)
                        }
                    }
                } else {
                    // When isCheck is false the dialog waits 1000 ms; a false return from
                    // showUpdateDialog still completes the flow through done.
                    HandlerUtil.postDelay(1000L) {
                        if (!SoftUpdate.showUpdateDialog(bean, false, completeOnce)) {
                            SoftUpdate.done("showUpdateDialog", completeOnce)
                        }
                    }
                }
                // 已交由更新弹窗处理，不再执行后续收尾
                return
            }
            //如果没有可更新的包
            if (isCheck) {
                HandlerUtil.postDelay(1000L) {
                    ToastUtil.centerShow(ContextUtils.getContext().getString(R.string.soft_update_no_update))
                }
            }
        }
    }
    result.exceptionOrNull()?.let { e ->
        SoftUpdate.isRequesting.set(false)
        LOG.D("SoftUpdate", "requestSoftUpdate exception:$e")
    }
    // Reached on every path except the dialog path, whose return exits the function before this
    // point.
    HandlerUtil.postDelay(0L) {
        SoftUpdate.isRequesting.set(false)
        SoftUpdate.done("finally", completeOnce)
    }
}
