package com.torbedor.incentive.redpackage.goldegg.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.torbedor.incentive.redpackage.floatView.base.api.redPackageProviderOrNull
import com.torbedor.incentive.redpackage.floatView.coinTask.SlideUpTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.VideoTaskKVStorage
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.AdData
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.SubTaskList
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.BaseViewModel
import com.torbedor.incentive.redpackage.floatView.coinTask.welfareCall
import kotlinx.coroutines.launch

/**
 * The reward ad tasks of one activity: the video-again ad, the ad that doubles a gold egg, and
 * the slide-up tasks.
 */
class VideoAgainAdViewModel : BaseViewModel() {

    /** The slide-up stages left, null when there are none. */
    val slideUpTaskDatas = MutableLiveData<List<SubTaskList>?>()

    /** Fetches the ad tasks and keeps them in VideoTaskKVStorage and SlideUpTaskManager. */
    fun loadVideoAgainAD() {
        viewModelScope.launch {
            val tasks = welfareCall(AD_TASKS_PATH, AdTasks::class.java) ?: return@launch
            VideoTaskKVStorage.saveVideoAgainAdData(tasks.video_again)
            VideoTaskKVStorage.saveGoldVideoAdData(tasks.gold_video)
            SlideUpTaskManager.setTasks(tasks.slide_up)
            slideUpTaskDatas.value = SlideUpTaskManager.currentTask?.let { tasks.slide_up }
        }
    }

    fun resume() = loadVideoAgainAD()

    private class AdTasks(val video_again: AdData? = null, val gold_video: AdData? = null, val slide_up: List<SubTaskList>? = null)

    companion object {
        private const val AD_TASKS_PATH = "/welfare_api/client/task/app/task/ad_tasks"

        /** The view model of [context]'s activity, through the player module; null without one. */
        fun getViewModel(context: Context?): VideoAgainAdViewModel? =
            redPackageProviderOrNull()?.createVideoAgainAdViewModel(context)
    }
}
