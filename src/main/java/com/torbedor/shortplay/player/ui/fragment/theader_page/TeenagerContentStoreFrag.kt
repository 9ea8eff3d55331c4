package com.torbedor.shortplay.player.ui.fragment.theader_page

import com.torbedor.router.annotation.Module
import com.torbedor.router.annotation.Route

/** The theater tab of teenager mode. */
@Module("feed")
@Route(path = "/main/feed/player/contentStore")
class TeenagerContentStoreFrag : TheaterContentGroupFrag()
