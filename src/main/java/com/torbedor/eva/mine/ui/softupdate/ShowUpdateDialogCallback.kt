/*
 * Shows SoftUpdate's stored dialog, which must be non-null when invoked.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.Activity

internal object ShowUpdateDialogCallback : (Activity) -> Unit {
    override fun invoke(act: Activity) {
        SoftUpdate.dialog!!.show()
    }
}
