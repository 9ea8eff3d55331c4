package com.torbedor.utils.audio

import com.torbedor.utils.ContextUtils
import java.io.File

object SoundPlayManager {
    private const val SOUND_DIR = "sound"

    /**
     * Sound files found in `filesDir/sound`: file name without extension to absolute path.
     * Null when that folder does not exist.
     */
    @JvmStatic
    fun getSoundFileMap(): MutableMap<String, String>? {
        val dir = File(ContextUtils.getContext().filesDir, SOUND_DIR)
        val files = dir.listFiles() ?: return null
        return files.filter { it.isFile }
            .associateTo(LinkedHashMap()) { it.nameWithoutExtension to it.absolutePath }
    }
}
