/*
 * The mine tab's fragment inflates fragment_mine, wires the login and settings entries, and shows
 * the account from MineProvider's stored values. It refreshes that display in onResume, and
 * whenever the account service reports a status change. The listener is added in onViewCreated and
 * removed in onDestroyView, so it lives only as long as the view. Its calls are posted to the view
 * so that showAccount runs on the view's thread.
 */
package com.torbedor.eva.mine.ui.fragment.mine2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.app.account.api.IAccountStatusListener
import com.torbedor.app.account.api.account
import com.torbedor.base.FragmentBase
import com.torbedor.base.bean.quickClickIntercept
import com.torbedor.base.router.mine
import com.torbedor.eva.mine.MineProvider
import com.torbedor.eva.mine.impl.R
import com.torbedor.eva.mine.ui.activity.SettingActivity
import com.torbedor.router.annotation.Route

/** The mine tab: who the account is, sign-in for a visitor, and the settings. */
@Route(path = "/main/mine/mine/shortvideo_minepage")
class MineFrag : FragmentBase() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_mine_login).setOnClickListener {
            // Login with an empty bundle, without user info and with an empty callback; the
            // display is refreshed by the status listener or onResume instead.
            quickClickIntercept { mine().jumpToLogin(Bundle(), false) {} }
        }
        view.findViewById<View>(R.id.tv_mine_setting).setOnClickListener {
            quickClickIntercept { startActivity(Intent(requireContext(), SettingActivity::class.java)) }
        }
        account().addAccountStatusListener(accountListener)
    }

    override fun onDestroyView() {
        account().removeAccountStatusListener(accountListener)
        super.onDestroyView()
    }

    /** A sign-in or logout, here or elsewhere (the half-login dialog over this tab), heard on any thread. */
    private val accountListener = object : IAccountStatusListener {
        override fun onStatusChange(event: IAccountStatusListener.StatusChangeEvent) {
            // With no view the call is skipped; post moves the refresh onto the main thread's
            // queue.
            view?.post { showAccount() }
        }
    }

    /** The account may have changed on another screen (settings: logout, deregistration). */
    override fun onResume() {
        super.onResume()
        showAccount()
    }

    /** Nothing on this page waits on the back key. */
    fun onBackPressed(): Boolean = false

    private fun showAccount() {
        // The listener's post or onResume can come after the view is gone; then there is nothing
        // to update.
        val view = view ?: return
        val login = MineProvider.getBoolean(MineProvider.MINE_IS_LOGIN)
        // The nickname falls back to the user name when it is empty: nick "" and user name "abc"
        // shows "abc".
        val name = MineProvider.getString(MineProvider.MINE_NICK).ifEmpty { MineProvider.getString(MineProvider.MINE_USER_NAME) }
        view.findViewById<TextView>(R.id.tv_mine_name).text = if (login) name else getString(R.string.mine_visitor)
        // The id line is filled whether or not the account is logged in.
        view.findViewById<TextView>(R.id.tv_mine_id).text =
            getString(R.string.mine_user_id_format, MineProvider.getString(MineProvider.MINE_UID))
        // The login entry shows only for a visitor.
        view.findViewById<View>(R.id.tv_mine_login).visibility = if (login) View.GONE else View.VISIBLE
    }
}
