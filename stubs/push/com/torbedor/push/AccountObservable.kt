// Stand-in for the push module's account observable (com.torbedor.push.AccountObservable): with
// no push service to bind the account to, an account event is only logged.
package com.torbedor.push

import android.util.Log

object AccountObservable {
    fun notifyAll(event: String) {
        Log.i("push", "account event: $event")
    }
}
