package com.torbedor.base.bean

/** Pops that cover the player and pause it while they show. */
object VideoWindowType {
    /** The gold egg reward pop. */
    const val WT_EGG = 1

    /** The "watch another video" reward pop. */
    const val WT_VIDEO_AGAIN = 2
}
