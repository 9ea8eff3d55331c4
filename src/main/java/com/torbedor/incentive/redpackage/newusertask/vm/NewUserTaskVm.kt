package com.torbedor.incentive.redpackage.newusertask.vm

import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.IHttp
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.base.utils.AppKt
import com.torbedor.incentive.redpackage.newusertask.NewUserTaskBean
import com.torbedor.utils.LOG
import kotlinx.coroutines.launch

/**
 * Loads the new-user gift data for the signed user (the common `usr` parameter).
 */
class NewUserTaskVm {

    /** The last data loaded; null until a request succeeds or when its body was empty. */
    var newUserTaskInfo: NewUserTaskBean? = null
        private set

    /**
     * Requests the data; on the main thread, [success] runs after [newUserTaskInfo] is set, [failed]
     * on an error status, an error code or an unreadable answer.
     */
    fun getData(success: () -> Unit, failed: () -> Unit) {
        AppKt.scope().launch {
            val result = runCatching {
                val text = httpGeneric<String>(http().getHostPath(IHttp.Host.WELFARE) + URL_PATH) {}
                GenericResult(text, NewUserTaskBean::class.java).getOrThrow()
            }
            result.onSuccess {
                newUserTaskInfo = it
                success()
            }.onFailure {
                LOG.E("NewUserTaskVm", "getData error: ${it.message}")
                failed()
            }
        }
    }

    private companion object {
        const val URL_PATH = "/welfare_api/client/task/app/new_user_task/info"
    }
}
