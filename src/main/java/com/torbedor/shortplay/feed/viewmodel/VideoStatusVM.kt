package com.torbedor.shortplay.feed.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.torbedor.shortplay.player.bean.PoPEventBean
import com.torbedor.utils.ActivityStack

/**
 * What the incentive floats ask of the player page they float over: show or hide the coin
 * (showCoinFloat: 1 show, 0 hide, -1 force-hide) and gold (showGoldFloat: 1 show, -1 hide) floats,
 * start the gold countdown, and track their pops. One for each activity.
 */
class VideoStatusVM : ViewModel() {
    val showCoinFloat = MutableLiveData<Int>()
    val showGoldFloat = MutableLiveData<Int>()
    val goldCutDownStart = MutableLiveData<Int>()

    /** The type of the pop last shown, for the page to track. */
    val exposePop = MutableLiveData<String>()
    val exposeEvent = MutableLiveData<PoPEventBean>()

    fun setGoldFloat(status: Int) = showGoldFloat.postValue(status)

    fun exposePop(popType: String) = exposePop.postValue(popType)

    fun exposeEvent(event: String, position: String?, content: String?, windowName: String?, showAccount: String?, positionIsPage: Boolean?) =
        exposeEvent.postValue(PoPEventBean(event, content, position, windowName, showAccount, positionIsPage))

    companion object {
        /** The one of [context]'s activity, else of the top activity; null when neither keeps view models. */
        fun getVideoStatusVM(context: Context? = null): VideoStatusVM? {
            val owner = context as? ViewModelStoreOwner ?: ActivityStack.getInstance().topActivity as? ViewModelStoreOwner
            return owner?.let { ViewModelProvider(it)[VideoStatusVM::class.java] }
        }
    }
}
