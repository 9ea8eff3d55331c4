package com.torbedor.base.router

import android.os.Bundle
import com.torbedor.app.track.ITrackable
import com.torbedor.app.vod.scene.data.model.VideoModel
import com.torbedor.base.bean.PlayHistory
import com.torbedor.base.bean.VirtualAccountBean
import com.torbedor.router.api.IProvider
import com.torbedor.router.api.insOrNull

/**
 * The mine tab's services: login, the update check, VIP privilege, play history and the wallet.
 */
interface IMine : IProvider {

    /** Checks for a new version at launch; [onComplete] runs once the update pop is done with. */
    fun checkUpdateOnLaunchWithCallback(track: ITrackable, onComplete: () -> Unit)

    fun requestSoftUpdate(track: ITrackable)

    /** True when the tab handled the back press itself. */
    fun onBackPressed(): Boolean

    /** Fetches the VIP privilege again and stores it on the account. */
    fun getPrivilegeInfo()

    fun jumpToLogin(bundle: Bundle, needUserInfo: Boolean, callback: ProviderLoginCallback)

    /** [callback] gets whether the user logged in. */
    fun jumpToLogin(bundle: Bundle, needUserInfo: Boolean, callback: (Boolean) -> Unit)

    fun jumpToLogin(source: Int)

    fun enterTeenagerActivity()

    fun logout()

    /** [type] 1 collects [video]'s drama. */
    fun handleVideoCollect(type: Int, video: VideoModel)

    /** The latest history entry of drama [playId], or null when it was never played. */
    fun getLatestPlayedVideosOfCollection(playId: String): PlayHistory?

    fun updateHistory(history: PlayHistory)

    fun getVirtualMoneyInfo(onSuccess: (VirtualAccountBean?) -> Unit, onFail: (Any?) -> Unit)

    companion object {
        const val PATH = "/main/mine/mine/provider"

        @JvmStatic
        fun insOrNull(): IMine? = IMine::class.insOrNull(PATH)
    }
}

/** The registered mine services; throws IllegalStateException when there are none. */
fun mine(): IMine = IMine.insOrNull() ?: throw IllegalStateException("no IMine at ${IMine.PATH}")
