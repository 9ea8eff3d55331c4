// Stand-in for the push module's click handling (com.torbedor.push.push.Push). Nothing in the app
// says what a push opens, so a click that reaches the main page is only logged.
package com.torbedor.push.push

import android.util.Log
import com.torbedor.push.push.model.PushData

object Push {
    fun notificationClickToSkyCoverActual(data: PushData) {
        Log.i("push", "push click reached the main page: $data")
    }
}
