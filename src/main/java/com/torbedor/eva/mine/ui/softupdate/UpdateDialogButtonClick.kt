/*
 * Closes and clears the shared update dialog on click, but only for a non-forced update whose
 * dialog is showing.
 */
package com.torbedor.eva.mine.ui.softupdate

import com.torbedor.eva.mine.entity.SoftUpdateBean

internal class UpdateDialogButtonClick(private val softUpdateBean: SoftUpdateBean) : () -> Unit {
    override fun invoke() {
        if (!softUpdateBean.force && SoftUpdate.isUpdateDialogIsShowing()) {
            SoftUpdate.dialog?.dismiss()
            SoftUpdate.dialog = null
        }
    }
}
