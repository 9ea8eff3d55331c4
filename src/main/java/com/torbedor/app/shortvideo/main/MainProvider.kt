/*
 * Implements IMainProvider as a thin forwarder: every overridden method passes its arguments
 * unchanged to MainProviderObj and returns that object's result. No logic or state lives here, so
 * privacy flags, teenager mode, tab switching, splash status and request signing all behave
 * exactly as MainProviderObj implements them. Any call order those features need is set by the
 * delegate, not by this class.
 */
package com.torbedor.app.shortvideo.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torbedor.eva.main.api.IMainProvider
import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route
import java.io.Serializable

@Route(path = "/main/main/main/")
@Module("eva")
class MainProvider : IMainProvider {

    /**
     * MainProviderObj is used as a value without being constructed, so every MainProvider instance
     * forwards to the same shared delegate and sees the same state.
     */
    private val delegate = MainProviderObj

    override fun changeTab(tabIndex: Int, bundle: Bundle?) = delegate.changeTab(tabIndex, bundle)

    override fun init() = delegate.init()

    /**
     * This overload and the next both exist, one taking a name and one taking a Fragment. Kotlin
     * picks between them by the argument's static type, and each forwards to the delegate's
     * overload of the same kind.
     */
    override fun onFragmentResume(fragmentName: String) = delegate.onFragmentResume(fragmentName)

    override fun onFragmentResume(fragmentName: Fragment) = delegate.onFragmentResume(fragmentName)

    override fun getHumeChannel(context: Context): String = delegate.getHumeChannel(context)

    override fun csjInstallFlg(status: Boolean) = delegate.csjInstallFlg(status)

    override fun isInitVoc(): Boolean = delegate.isInitVoc()

    override fun getCurrentOnResumePageInfo(): Pair<String, String> = delegate.getCurrentOnResumePageInfo()

    override fun agreeFromPrivacyView() = delegate.agreeFromPrivacyView()

    override fun insertBook(id: String) = delegate.insertBook(id)

    override fun checkUpdateOnLaunch() = delegate.checkUpdateOnLaunch()

    override fun goFeature(activity: Activity) = delegate.goFeature(activity)

    /**
     * The nullable callback goes to the delegate as is, so any null handling happens there.
     */
    override fun goBenefit(append: ((Intent) -> Unit)?) = delegate.goBenefit(append)

    override fun exitTeenagerMode() = delegate.exitTeenagerMode()

    override fun isPrivacyAgreed(): Boolean = delegate.isPrivacyAgreed()

    override fun isFormal(): Boolean = delegate.isFormal()

    /**
     * The query map, body and flag are forwarded untouched. The returned mutable map is whatever
     * the delegate gives back, and this wrapper makes no copy of it.
     */
    override fun getSignHeaders(path: String, queryParams: MutableMap<String, String>?, postBody: String?, isEva: Boolean): MutableMap<String, String> = delegate.getSignHeaders(path, queryParams, postBody, isEva)

    override fun isInTeenagerMode(): Boolean = delegate.isInTeenagerMode()

    override fun setPrivacyDisagreed(disagreed: Boolean) = delegate.setPrivacyDisagreed(disagreed)

    override fun setNetworkAllowed(allowed: Boolean) = delegate.setNetworkAllowed(allowed)

    override fun isShowingSplashAd(): Boolean = delegate.isShowingSplashAd()

    override fun enterTeenagerMode() = delegate.enterTeenagerMode()

    override fun setFirstBoot(firstBoot: Boolean) = delegate.setFirstBoot(firstBoot)

    override fun goMainActivityAfterAdDoAction(obj: Serializable) = delegate.goMainActivityAfterAdDoAction(obj)

    override fun isInWhiteChannelList(): Boolean = delegate.isInWhiteChannelList()

    /**
     * The return type is inferred from the delegate. If the delegate's return type changes, this
     * override's signature changes with it and must still match IMainProvider.
     */
    override fun getVisitorId() = delegate.getVisitorId()

    override fun isInitDouyinFail(): Boolean = delegate.isInitDouyinFail()

    override fun isNetworkAllowed(): Boolean = delegate.isNetworkAllowed()

    override fun resetLaunchSymbol() = delegate.resetLaunchSymbol()

    override fun isFirstBoot(): Boolean = delegate.isFirstBoot()

    override fun isPrivacyDisagreed(): Boolean = delegate.isPrivacyDisagreed()

    override fun showPrivacyDialog(activity: Activity) = delegate.showPrivacyDialog(activity)

    override fun goMainTheaterTab(topTabOne: String?, topTabTwo: String?, from: String?, fromSource: String?) = delegate.goMainTheaterTab(topTabOne, topTabTwo, from, fromSource)

    override fun currentTab(): Int = delegate.currentTab()

    override fun setPrivacyAgreed(agreed: Boolean) = delegate.setPrivacyAgreed(agreed)

    /**
     * The listener is handed through directly, and the Boolean result comes straight from the
     * delegate.
     */
    override fun getSplashStatus(listener: IMainProvider.OnSplashStatusListener): Boolean = delegate.getSplashStatus(listener)

    override fun isVisitorMode(): Boolean = delegate.isVisitorMode()

    override fun isShowHalfLoginDialogShowing(): Boolean = delegate.isShowHalfLoginDialogShowing()

    override fun showHalfLoginDialog() = delegate.showHalfLoginDialog()
}
