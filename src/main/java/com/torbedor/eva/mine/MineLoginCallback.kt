package com.torbedor.eva.mine

import java.io.Serializable
import org.json.JSONObject

/**
 * Holds a callback that receives JSON; data class equality compares the callback object.
 */
data class MineLoginCallback(val callback: (JSONObject) -> Unit) : Serializable
