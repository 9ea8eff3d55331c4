/*
 * Declares the main module's service contract that other modules reach through the router,
 * covering startup and splash state, privacy and first-boot flags, teenager mode, tab navigation
 * and request signing. Callers obtain it with insOrNull, which resolves the implementation for
 * PATH and may return null.
 */
package com.torbedor.eva.main.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull
import java.io.Serializable

interface IMainProvider : IProvider {
    companion object {
        const val MODULE="main"
        /**
         * Interpolates MODULE, giving "/main/main/main/"; changing MODULE moves the route.
         */
        const val PATH = "/$MODULE/main/main/"

        /**
         * Lets Java callers write IMainProvider.insOrNull() without going through Companion.
         */
        @JvmStatic
        fun insOrNull(): IMainProvider? {
            return IMainProvider::class.insOrNull(PATH)
        }
    }

    interface OnSplashStatusListener {
        fun close()
    }

    fun init()
    fun isVisitorMode(): Boolean

    fun isInitVoc(): Boolean

    fun getVisitorId()

    fun isInitDouyinFail(): Boolean

    fun getCurrentOnResumePageInfo(): Pair<String?, String?>

    fun getSplashStatus(listener: OnSplashStatusListener): Boolean
    fun isShowingSplashAd(): Boolean

    /**
     * Defaults live here, and Kotlin forbids overrides from restating them, so in every
     * implementation an omitted postBody arrives as null and an omitted isEva as false.
     */
    fun getSignHeaders(
        path: String,
        queryParams: MutableMap<String, String>?,
        postBody: String? = null,
        isEva: Boolean = false
    ): MutableMap<String, String>

    fun currentTab(): Int

    fun changeTab(tabIndex: Int, bundle: Bundle?)

    fun checkUpdateOnLaunch()

    fun agreeFromPrivacyView()

    fun showHalfLoginDialog()

    fun isFirstBoot(): Boolean
    fun setFirstBoot(firstBoot: Boolean)

    fun showPrivacyDialog(activity: Activity)

    fun isPrivacyDisagreed(): Boolean

    fun setPrivacyDisagreed(privacyDisagreed: Boolean)

    fun isPrivacyAgreed(): Boolean

    fun setPrivacyAgreed(privacyAgreed: Boolean)

    fun isInWhiteChannelList(): Boolean

    fun getHumeChannel(context: Context): String

    fun isFormal(): Boolean

    fun enterTeenagerMode()

    fun exitTeenagerMode()

    fun isInTeenagerMode(): Boolean

    fun isNetworkAllowed(): Boolean

    fun setNetworkAllowed(isAllow: Boolean)

    fun resetLaunchSymbol()

    fun insertBook(id: String)
    fun isShowHalfLoginDialogShowing(): Boolean
    fun goMainActivityAfterAdDoAction(obj: Serializable): Unit
    fun goBenefit(append: ((Intent) -> Unit)? = null)
    // 给穿山甲用的
    fun csjInstallFlg(status: Boolean)

    fun  goFeature(activity: Activity)

    fun goMainTheaterTab(
        topTabOne: String? = null,
        topTabTwo: String? = null,
        from: String? = null,
        fromSource: String? = null)
    /**
     * Both overloads have empty default bodies, so implementations need not override them, and
     * calls do nothing unless they do.
     */
    fun onFragmentResume(fragmentName: String) {

    }

    fun onFragmentResume(fragmentName: Fragment) {

    }
}
