/*
 * Callback that Account calls synchronously for each LOGIN or LOGOUT event.
 */
package com.torbedor.app.account.api

interface IAccountStatusListener {
    enum class StatusChangeEvent { LOGIN, LOGOUT }

    fun onStatusChange(event: IAccountStatusListener.StatusChangeEvent)
}
