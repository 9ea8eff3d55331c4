package com.torbedor.shortplay.player.ui.fragment

import com.torbedor.eva.main.api.IMainProvider

/** The scene of a short-drama episode: the sceneId the server gives it. */
object ShortVideoScene {
    const val ID = "short_video"
}

/** The scene of a drama's trivia (preview) clips. */
object TriviaScene {
    const val ID = "trivia"
}

/** Teenager mode, which the main page turns on and off. */
object TeenagerModeManager {
    fun isOpenTeenager(): Boolean = IMainProvider.insOrNull()?.isInTeenagerMode() == true
}
