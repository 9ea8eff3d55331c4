/*
 * Service contract that the router resolves, covering data requests, event reporting and the video
 * record held for the recommend list, which callers read, check and clear.
 */
package com.torbedor.eva.hoist.api

import android.content.Context
import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull
import org.json.JSONObject

interface IHoistProvider : IProvider {

    fun setApplicationTime(timeTotal: Long)

   fun getHoistData(context: Context ,firstRequest :Boolean )



    fun getVisitorId()
    fun toufangStarted():Boolean
    fun isHoistInsertedInRecommend(): Boolean
    fun clearHoistVideoDataForRecommend()
    fun compensation(placeParam: JSONObject)

    /**
     * The nullable return means callers must handle the case where no record is held.
     */
    fun getHoistVideoDataForRecommend(): HoistVideoData?

    fun sendEvent(taskName: String, requestResult: String, errMsg: String="")

    fun getToufangId(): String?

    companion object {
        const val MODULE = "hoist"
        const val PATH = "/main/hoist/hoist/"

        // Looks up the implementation registered under PATH; the nullable type means callers must
        // handle null.
        fun insOrNull(): IHoistProvider? {
            return IHoistProvider::class.insOrNull(PATH)
        }
    }
}
