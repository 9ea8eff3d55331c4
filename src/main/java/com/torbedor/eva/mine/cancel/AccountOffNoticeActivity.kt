/*
 * Shows what deregistering the account means, with a confirm button that posts a deregistration
 * request for the user id from the intent extra. The outcome goes to the callback that
 * CancelCallbacks holds for that id. A successful request sets answered, logs the install out,
 * hands the parsed result to onSucceed and closes the page. A failed request is logged and
 * toasted, and the page stays open so the user can try again. If the page finishes without a
 * success, onDestroy takes the callback and calls onCancel. Since take removes the callback, a
 * registration hears at most one of the two.
 */
package com.torbedor.eva.mine.cancel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.torbedor.app.net.api.GenericResult
import com.torbedor.app.net.api.Method
import com.torbedor.app.net.api.http
import com.torbedor.app.net.api.httpGeneric
import com.torbedor.base.bean.quickClickIntercept
import com.torbedor.base.router.mine
import com.torbedor.eva.mine.base.MineBaseActivity
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.widget.CommonTitleBar
import com.torbedor.eva.mine.util.dipToPixel
import com.torbedor.utils.LOG
import com.torbedor.utils.ToastUtil
import kotlinx.coroutines.launch

/**
 * What deregistering the account means, and the button that does it. The callback registered with
 * CancelCallbacks.register for the user hears the outcome: onSucceed once the server has removed
 * the account (then this install is logged out), onCancel when the user leaves without it.
 */
class AccountOffNoticeActivity : MineBaseActivity() {
    private lateinit var userId: String
    /**
     * Set only after a successful deregistration, so that onDestroy does not also report a cancel.
     */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty keeps the lateinit field non-null; without the extra, both the request and the
        // CancelCallbacks lookup use an empty id.
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val titleBar = CommonTitleBar(this)
        titleBar.setTitle(getString(R.string.logoff_text))
        titleBar.setBackClick { finish() }
        layout.addView(titleBar)
        val notice = TextView(this)
        notice.text = getString(R.string.account_off_notice)
        notice.textSize = 15f
        notice.setPadding(dipToPixel(16f), dipToPixel(16f), dipToPixel(16f), dipToPixel(16f))
        layout.addView(notice)
        val confirm = TextView(this)
        confirm.id = R.id.tv_account_off_confirm
        confirm.text = getString(R.string.account_off_confirm)
        confirm.gravity = Gravity.CENTER
        confirm.setBackgroundResource(R.drawable.white_circular_bead_bg)
        confirm.setTextColor(resources.getColor(R.color.black_222222))
        confirm.setOnClickListener { quickClickIntercept { deregister() } }
        val confirmLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dipToPixel(48f))
        confirmLp.setMargins(dipToPixel(16f), dipToPixel(24f), dipToPixel(16f), 0)
        layout.addView(confirm, confirmLp)
        setContentView(layout)
    }

    private fun deregister() {
        // The coroutine belongs to the activity's lifecycle scope, so leaving the page while the
        // request is running cancels it; answered is then still false.
        lifecycleScope.launch {
            runCatching {
                val text = httpGeneric<String>(http().getHostPath() + CANCEL_PATH) {
                    method = Method.POST
                    postBody = mapOf("user_id" to userId)
                }
                // runCatching catches any exception from the request or from getOrThrow, and it
                // goes to onFailure.
                GenericResult(text, AccountCancelResult::class.java).getOrThrow()
            }.onSuccess { result ->
                answered = true
                // Logout is called before the callback is taken, so onSucceed runs after this
                // install's logout was requested.
                mine().logout()
                // media is null and code is 0, as CancelCallback documents for success.
                CancelCallbacks.take(userId)?.onSucceed(null, 0, result)
                finish()
            }.onFailure {
                LOG.E("AccountOffNotice", "deregister: ${it.message}")
                ToastUtil.showShort(getString(R.string.account_off_failed))
            }
        }
    }

    override fun onDestroy() {
        // isFinishing separates leaving the page from a configuration-change recreation; on a
        // rotation the callback stays registered for the new instance.
        if (!answered && isFinishing) CancelCallbacks.take(userId)?.onCancel(null)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USER_ID = "user_id"
        private const val CANCEL_PATH = "/usercenter/user/cancel"

        /** Opens the notice for the deregistration of [userId]. */
        @JvmStatic
        fun start(context: Context, userId: String) {
            context.startActivity(Intent(context, AccountOffNoticeActivity::class.java).putExtra(EXTRA_USER_ID, userId))
        }
    }
}
