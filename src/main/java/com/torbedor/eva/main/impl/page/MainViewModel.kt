/*
 * Holds main-page state as LiveData: the current tab index, the welfare tab to guide to, and a
 * balance map. Every setter uses postValue, so it can be called from any thread. loadTaskDataById
 * fetches the guide task list on the IO dispatcher and rejects HTTP codes of 400 or more. It
 * parses a BaseResult<String> whose body is itself JSON text, then posts every welfare_tab found
 * under the guide key. Fetch and parse failures are dropped by runCatching, which has no
 * onFailure; errors while reading the body are logged.
 */
package com.torbedor.eva.main.impl.page

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torbedor.app.net.api.HttpParseException
import com.torbedor.app.net.api.HttpResponseException
import com.torbedor.app.net.api.bindResponse
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.incentive.redpackage.TaskKey
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.BaseResult
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.Task
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.WelfareTab
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    /**
     * Built once per ViewModel from the host path that http() returns at construction.
     */
    private val TASK_BY_IDS = "${http().getHostPath()}/welfare_api/client/task/app/task/list/by_act_ids"

    val currentTab = MutableLiveData<Int>()

    val welfareTabGuideState: MutableLiveData<WelfareTab> = MutableLiveData()

    /** The balance's state after its float was used (an empty map: nothing new to show). */
    val balanceState = MutableLiveData<HashMap<String, Any>>()

    fun updateBalanceState(state: HashMap<String, Any>) {
        // With postValue, several quick calls can merge, so observers may see only the latest map.
        balanceState.postValue(state)
    }
    fun changeTab(tabIndex: Int) {
        currentTab.postValue(tabIndex)
    }

    fun loadTaskDataById() {
        viewModelScope.launch(Dispatchers.IO) {
            val itemType = object : TypeToken<BaseResult<String>>() {}.type
            runCatching {
                val response = httpFetcher().fetch {
                    url = TASK_BY_IDS
                    params = mutableMapOf("act_ids" to TaskKey.KEY_GUIDE)
                }
                // Any 4xx or 5xx code becomes an exception that runCatching swallows, so nothing
                // is posted.
                if (response.code >= 400) {
                    throw HttpResponseException(response.code, "http code == ${response.code}").bindResponse(response)
                }
                // 按 BaseResult<String> 解析响应体
                http().parseObject(response.body.string, itemType) as BaseResult<String>?
                    ?: throw HttpParseException(-1, "HttpResponse 解析结果为null").bindResponse(response)
            }.onSuccess { response ->
                try {
                    // Body is JSON text keyed by act id, read separately from the outer response.
                    val responseStr = response.body
                    if (responseStr == null) {
                        return@onSuccess
                    }

                    val gson = Gson()
                    val jsonObject = JSONObject(responseStr)
                    // A missing key gives null; Gson returns null for null input, so task is null
                    // and the loop is skipped.
                    val task = gson.fromJson(jsonObject.opt(TaskKey.KEY_GUIDE)?.toString(), Task::class.java)
                    task?.task_list?.forEach {
                        // If the list holds two welfare_tab items, both are posted in order, and
                        // an observer may see only the second.
                        if (it.type == "welfare_tab") {
                            if (it.welfare_tab == null) {
                                // Skips this item only; the loop goes on to the next task.
                                return@forEach
                            }
                            LOG.D("MainViewModel", "loadTaskDataById：${it.welfare_tab}")
                            welfareTabGuideState.postValue(it.welfare_tab)
                        }
                    }
                } catch (e: Throwable) {
                    // Malformed body JSON, for example, throws here and is only logged, leaving
                    // welfareTabGuideState unchanged.
                    LOG.E("MainViewModel", e.toString())
                }
            }
        }
    }
}
