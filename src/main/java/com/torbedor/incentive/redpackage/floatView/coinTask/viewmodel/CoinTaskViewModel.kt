package com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpFetcher
import com.torbedor.incentive.redpackage.cash.CashTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.OriginCoinTaskBean
import com.torbedor.utils.LOG
import kotlinx.coroutines.launch

/**
 * The coin and cash tasks of one activity (shared through its ViewModelProvider).
 */
class CoinTaskViewModel : BaseViewModel() {

    /** The latest cash task from the server. */
    val cashData = MutableLiveData<OriginCoinTaskBean?>()

    /**
     * Fetches the cash task and hands it to [CashTaskManager] and then to [cashData], first the
     * last good answer if there is one, then the server's. A failed fetch changes nothing.
     */
    fun loadCashTask() {
        viewModelScope.launch {
            try {
                httpFetcher().get(http().getHostPath(IHttp.Host.WELFARE) + CASH_TASK_PATH, OriginCoinTaskBean::class.java) { _, bean ->
                    CashTaskManager.cashData = bean
                    cashData.value = bean
                }
            } catch (e: Exception) {
                LOG.E(TAG, "loadCashTask failed: ${e.message}")
            }
        }
    }

    private companion object {
        const val TAG = "CoinTaskViewModel"
        const val CASH_TASK_PATH = "/welfare_api/client/task/app/task/cash_task"
    }
}
