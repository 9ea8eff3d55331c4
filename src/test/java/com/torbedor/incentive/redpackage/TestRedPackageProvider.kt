package com.torbedor.incentive.redpackage

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.router.IMine
import com.torbedor.base.router.IPlayerProvider
import com.torbedor.base.router.ProviderLoginCallback
import com.torbedor.incentive.redpackage.cash.CashTaskViewModel
import com.torbedor.incentive.redpackage.floatView.base.api.IRedPackageProvider
import com.torbedor.incentive.redpackage.floatView.coinTask.viewmodel.CoinTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.GoldTaskViewModel
import com.torbedor.incentive.redpackage.goldegg.viewmodel.VideoAgainAdViewModel
import com.torbedor.router.api.putTestProvider
import com.torbedor.router.api.removeTestProvider
import com.torbedor.app.account.api.account
import com.torbedor.incentive.redpackage.floatView.coinTask.AllVideoTaskManager
import com.torbedor.incentive.redpackage.floatView.coinTask.PopUpManager
import com.torbedor.utils.initTestApp
import org.junit.rules.ExternalResource
import java.lang.reflect.Proxy

/**
 * Stands in for the player module's RedPackageProvider and IPlayerProvider, which are not in the
 * build: view models of the context's activity, a set watch time and saved cash, and the player
 * calls the pops make, recorded; also for the mine module, whose login signs in at once.
 */
object TestRedPackageProvider : IRedPackageProvider {
    var readTimeMs = 0L
    var savedCash: String? = null

    private inline fun <reified T : ViewModel> model(context: Context?): T? =
        (context as? ViewModelStoreOwner)?.let { ViewModelProvider(it).get(T::class.java) }

    override fun createCashTaskViewModel(context: Context?): CashTaskViewModel? = null
    override fun createCoinTaskViewModel(context: Context?): CoinTaskViewModel? = model(context)
    override fun createGoldTaskViewModel(context: Context?): GoldTaskViewModel? = model(context)
    override fun createVideoAgainAdViewModel(context: Context?): VideoAgainAdViewModel? = model(context)
    override fun getTodayReadTime() = readTimeMs
    override fun setTodayReadTime(duration: Long) {}
    override fun getVideoStatusShowMenuValue() = 1
    override fun goldCutDownStart() {}
    override fun getSavedCashAmount(complete: (String?) -> Unit) = complete(savedCash)
    override fun setGoldFloat(context: Context?, status: Int) {}
    override fun exposePop(context: Context?, popType: String?) {}
    override fun exposeEvent(context: Context?, event: String?, position: String?, content: String?, windowName: String?,
                             showAccount: String?, positionIsPage: Boolean?) {}

    /** The player under the pops: what they asked of it, in order. */
    object Player : IPlayerProvider {
        val calls = ArrayList<String>()
        override fun goEpisodesPlay(episode: Int?, playId: String, bundle: Bundle?, videoItem: VideoModel?, chainId: String?) {}
        override fun goTriviaPlay(episode: Int, dramaId: String, bundle: Bundle?) {}
        override fun setHasPlayFirstFrame(hasPlay: Boolean) {}
        override fun addShowingWindow(type: Int) { calls += "add $type" }
        override fun removeShowingWindow(type: Int) { calls += "remove $type" }
        override fun pausePlay() { calls += "pause" }
        override fun resumePlay() { calls += "resume" }
        override fun onConfigRequestSuccess() {}
    }

    private val mine = Proxy.newProxyInstance(IMine::class.java.classLoader, arrayOf(IMine::class.java)) { _, method, args ->
        if (method.name == "jumpToLogin") (args?.lastOrNull() as? ProviderLoginCallback)?.onLoginResult(null)
        null
    }

    fun register() {
        putTestProvider(IRedPackageProvider.PATH, this)
        putTestProvider(IPlayerProvider.PATH, Player)
        putTestProvider(IMine.PATH, mine)
        Player.calls.clear()
    }

    fun unregister() {
        removeTestProvider(IRedPackageProvider.PATH)
        removeTestProvider(IPlayerProvider.PATH)
        removeTestProvider(IMine.PATH)
    }
}

/**
 * `@get:Rule(order = 1) val standIns = IncentiveStandIns()` after a TestServer rule: the app set
 * up with these stand-ins and a visitor registered at the server; after the test, the stand-ins
 * and the floats' shared state go.
 */
class IncentiveStandIns : ExternalResource() {
    override fun before() {
        initTestApp()
        TestRedPackageProvider.register()
        account().register()
    }

    override fun after() {
        TestRedPackageProvider.unregister()
        PopUpManager.release()
        AllVideoTaskManager.redEnvelopeData = null
    }
}
