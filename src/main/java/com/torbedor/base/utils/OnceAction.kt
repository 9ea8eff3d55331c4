/*
 * Wraps an action so that only the first invoke runs it; later calls return null.
 */
package com.torbedor.base.utils

/**
 * 一次性事件
 */

class OnceAction<out R: Any?> (val `action`:()->R):()->R? {
    private var done = false
    @Synchronized
    override fun invoke(): R? {
        return if (done) null
         else  {
            done=true
            action.invoke()
        }
    }

}
