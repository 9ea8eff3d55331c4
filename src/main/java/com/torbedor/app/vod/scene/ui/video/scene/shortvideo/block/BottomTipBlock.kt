package com.torbedor.app.vod.scene.ui.video.scene.shortvideo.block

import com.torbedor.app.view.block.Block

/** The scene's bottom-tip block; the bottom banner ad is given it to place its tips by. */
class BottomTipBlock : Block()
