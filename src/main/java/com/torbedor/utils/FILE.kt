package com.torbedor.utils

import java.io.File

object FILE {
    /** Creates the directory and its parents; true when it exists afterwards. */
    @JvmStatic
    fun createDir(path: String): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    /** Runs `chmod mode path`; true when it exits with 0. */
    @JvmStatic
    fun chmod(mode: String, path: String): Boolean =
        try {
            Runtime.getRuntime().exec(arrayOf("chmod", mode, path)).waitFor() == 0
        } catch (e: Exception) {
            LOG.E("FILE", "chmod $mode $path failed", e)
            false
        }

    /** Checks the file name only (case-sensitive ".apk" suffix). */
    @JvmStatic
    fun isApk(path: String): Boolean = path.endsWith(".apk")
}
