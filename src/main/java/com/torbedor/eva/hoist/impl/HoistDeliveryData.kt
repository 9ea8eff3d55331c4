/*
 * Requests delivery info for the current channel, parses it into a HoistBean and routes the user
 * to the content it names. The parsed result is stored on HoistManager before any branch runs, so
 * later HoistManager calls and this function's own catch block can read it. A `when` then chooses
 * a route by checking the response in a fixed order: theater source, video code, first episode id,
 * then zhetian_auto. Every route reports its outcome through HoistManager.toufangstart, and any
 * exception from the request, the parsing or an unguarded HoistManager call ends in the outer
 * catch.
 */
package com.torbedor.eva.hoist.impl

import android.content.Context
import android.text.TextUtils
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.eva.hoist.api.ERR_MSG_DUPLICATE_REQUEST
import com.torbedor.eva.hoist.api.ERR_MSG_INVALID_DATA
import com.torbedor.eva.hoist.api.ERR_MSG_NO_ACTIVE_PAGE
import com.torbedor.eva.hoist.api.REQUEST_RESULT_FAIL
import com.torbedor.eva.hoist.api.REQUEST_RESULT_SUCCESS
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskManager
import com.torbedor.utils.ActivityStack
import com.torbedor.utils.LOG
import com.torbedor.utils.db.SPHelperTemp

/**
 * Suspends while fetching and returns nothing, so callers see the outcome only through
 * HoistManager state and its callbacks; it must be called from a coroutine.
 */
suspend fun fetchHoistDeliveryData(context: Context) {
    val url = http().getHostPath() + "/video/client/power_up/investment_info"
    try {
        val response = httpFetcher().fetch {
            setUrl(url)
            setParams(mutableMapOf("short_play_id" to IMainProvider.insOrNull()?.getHumeChannel(context)))
            setMethod(Method.GET)

        }
            // Error statuses are turned into exceptions so the outer catch reports them; codes
            // below 400 go on to parsing.
            if (response.code >= 400) {
                throw bindResponse(HttpResponseException(response.code, "http code == ${response.code}"), response)
            }

            // A missing body is raised as a parse error with code -1 and handled the same way as a
            // failed status.
            val responseData = response.body.string ?: run {
                throw bindResponse(HttpParseException(-1, "HttpResponse 解析结果为null"), response)
            }

            val result = GenericResult(responseData, HoistBean::class.java)
            // The raw origin is saved before getOrThrow, so it is kept even when the result is an
            // error. In that case currentHoistBean is not updated, and the catch reports whatever
            // bean was stored before.
            HoistManager.baseInfo = result.origin

            val hoistBean = result.getOrThrow()
            HoistManager.currentHoistBean = hoistBean

            LOG.I("HoistManager", "hoistBean?.collection?.videoInfo?.video_code ${hoistBean?.collection?.videoInfo?.video_code}")
            // A missing source becomes an empty string, so onConfigRequestSuccess also runs for
            // responses without a source; only "theater" skips it.
            val source = hoistBean?.devourInfo?.source ?: ""
            if (source != "theater"){
                HoistManager.onConfigRequestSuccess(source)
            }
            when {
                source == "theater" -> {
                    HoistManager.openTheater(context, source, hoistBean, url)
                }

                hoistBean?.collection?.videoInfo?.video_code.isNullOrEmpty().not() -> {
                    HoistManager.responseFinish(true, context)
                    // A delivery counts as a duplicate only if both the stored video id and the
                    // stored click time match. For example, stored "A"/"t1" with response "A"/"t1"
                    // fails here, while "A"/"t2" goes on to open the page.
                    if (hoistBean?.collection?.videoInfo?.video_code == SPHelperTemp.getInstance()
                            .getString("EXTRA_PLAY_VIDEO_ID", "")
                    ) {
                        if (hoistBean?.devourInfo?.clickTime == SPHelperTemp.getInstance()
                                .getString("EXTRA_TOUFANGCLICKTIME", "")
                        ) {
                            HoistManager.toufangstart(hoistBean, ERR_MSG_DUPLICATE_REQUEST, REQUEST_RESULT_FAIL)
                            reportCustomError("首次进入app，投放接口返回200，但客户端识别为已调起数据", url)
                            return
                        }
                    }
                    // responseFinish(true) has already run, so a missing top activity is reported
                    // as a failure without undoing it.
                    if (ActivityStack.getInstance().topActivity == null) {
                        HoistManager.toufangstart(hoistBean, ERR_MSG_NO_ACTIVE_PAGE, REQUEST_RESULT_FAIL)
                        return
                    }
                    // failures while opening the page are reported as invalid delivery data
                    try {
                        // The id is written only while the stored value is empty, so the first
                        // delivered id is kept, and later duplicate checks compare against it.
                        if (TextUtils.isEmpty(
                                SPHelperTemp.getInstance().getString("EXTRA_PLAY_VIDEO_ID", "")
                            )
                        ) {
                            SPHelperTemp.getInstance().setString(
                                "EXTRA_PLAY_VIDEO_ID",
                                hoistBean?.collection?.videoInfo?.video_code ?: ""
                            )
                        }
                        // Success is reported before the page opens, so if openShortPlayPage
                        // throws, the failure report comes after the success report.
                        HoistManager.toufangstart(hoistBean, "", REQUEST_RESULT_SUCCESS)
                        HoistManager.openShortPlayPage(context, hoistBean)
                    } catch (e: Exception) {
                        HoistManager.toufangstart(hoistBean, ERR_MSG_INVALID_DATA, REQUEST_RESULT_FAIL)
                    }
                }

                // Only the first episode's id is checked for presence, but the duplicate check
                // below compares shortPlay.id.
                hoistBean?.shortPlay?.episode_list?.getOrNull(0)?.id.isNullOrEmpty().not() -> {

                    HoistManager.responseFinish(true, context)
                    if (hoistBean?.shortPlay?.id == SPHelperTemp.getInstance()
                            .getString("EXTRA_PLAY_VIDEO_ID", "")
                    ) {
                        if (hoistBean?.devourInfo?.clickTime == SPHelperTemp.getInstance()
                                .getString("EXTRA_TOUFANGCLICKTIME", "")
                        ) {
                            HoistManager.toufangstart(hoistBean, ERR_MSG_DUPLICATE_REQUEST, REQUEST_RESULT_FAIL)
                            reportCustomError("首次进入app，投放接口返回200，但客户端识别为已调起数据", url)
                            return
                        }
                    }
                    if (ActivityStack.getInstance().topActivity == null) {
                        HoistManager.toufangstart(hoistBean, ERR_MSG_NO_ACTIVE_PAGE, REQUEST_RESULT_FAIL)
                        return
                    }
                    // failures while opening the page are reported as invalid delivery data
                    try {
                        if (TextUtils.isEmpty(
                                SPHelperTemp.getInstance().getString("EXTRA_PLAY_VIDEO_ID", "")
                            )
                        ) {
                            SPHelperTemp.getInstance().setString(
                                "EXTRA_PLAY_VIDEO_ID",
                                hoistBean?.shortPlay?.id ?: ""
                            )
                        }
                        HoistManager.toufangstart(hoistBean, "", REQUEST_RESULT_SUCCESS)
                        HoistManager.openShortPlayPage(context, hoistBean)
                    } catch (e: Exception) {
                        HoistManager.toufangstart(hoistBean, ERR_MSG_INVALID_DATA, REQUEST_RESULT_FAIL)
                    }
                }

                source == "zhetian_auto" -> {
                    // The stored flag limits the jump to the theater tab to once, but the
                    // NewUserTaskManager flags are set on every zhetian_auto response.
                    if (!SPHelperTemp.getInstance().getBoolean("KEY_TOUFANG_TO_UNDERTAK", false)) {
                        LOG.e("zhetian: 投放命中跳转承接页，source:$source")
                        SPHelperTemp.getInstance().setBoolean("KEY_TOUFANG_TO_UNDERTAK", true)
                        IMainProvider.insOrNull()?.goMainTheaterTab(null, null, "zhetian", "zhetian_auto")
                    }
                    NewUserTaskManager.setShowDelay(true)
                    NewUserTaskManager.setHasResolveTF(true)
                }

                else -> {
                    // Reached when no route matches, including a missing bean, so the response is
                    // treated as unfinished.
                    HoistManager.responseFinish(false, context)
                    HoistManager.toufangstart(hoistBean, "没有投放短剧", REQUEST_RESULT_FAIL)
                    reportCustomError("首次进入app，投放接口返回200，但没有返回短剧信", url)
                }
            }
        }catch (e: Exception) {
        // This catch also handles exceptions thrown by HoistManager calls inside the branches, so
        // responseFinish(false) can follow an earlier responseFinish(true).
        LOG.E("HoistManager", "getDeliveryData error ", e)
        HoistManager.toufangstart(HoistManager.currentHoistBean, "投放接口异常," + e.message, REQUEST_RESULT_FAIL)
        reportCustomError("首次进入app，投放接口返回异常为"  + e.message, url)
        HoistManager.responseFinish(false, context)
    }
}
