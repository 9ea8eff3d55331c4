/*
 * Typed get and set wrappers over one key-value store that KVStorage opens under a fixed config
 * name, with every method marked @JvmStatic so Java can call it directly. Each getter returns the
 * stored value, or the caller's second argument when the key is absent. Each setter, remove and
 * clear opens an editor on that same store and passes the change to doCommit with true.
 */
package com.torbedor.shortplay.player.ad

import com.torbedor.mmkvstore.KVStorage

object AdLocalConfig : KVStorage() {
    /**
     * Every method reads and writes this single store name, so keys written here are seen only by
     * readers that open the same name.
     */
    private const val MMKV_CONFIG_NAME = "ad_short_play_config"

    @JvmStatic
    fun getBoolean(key: String, value: Boolean): Boolean {
        return obtainSP(MMKV_CONFIG_NAME).getBoolean(key, value)
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.putBoolean(key, value), true)
    }

    @JvmStatic
    fun getLong(key: String, value: Long): Long {
        return obtainSP(MMKV_CONFIG_NAME).getLong(key, value)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.putLong(key, value), true)
    }

    @JvmStatic
    fun getInt(key: String, value: Int): Int {
        return obtainSP(MMKV_CONFIG_NAME).getInt(key, value)
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.putInt(key, value), true)
    }

    @JvmStatic
    fun getFloat(key: String, value: Float): Float {
        return obtainSP(MMKV_CONFIG_NAME).getFloat(key, value)
    }

    @JvmStatic
    fun setFloat(key: String, value: Float) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.putFloat(key, value), true)
    }

    @JvmStatic
    fun getString(key: String, value: String?): String? {
        return obtainSP(MMKV_CONFIG_NAME).getString(key, value)
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.putString(key, value), true)
    }

    @JvmStatic
    fun remove(key: String) {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.remove(key), true)
    }

    @JvmStatic
    fun clear() {
        val editor = obtainEditor(MMKV_CONFIG_NAME)
        doCommit(editor.clear(), true)
    }
}
