package com.torbedor.app.net

import android.util.Base64
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.torbedor.app.host.api.host
import com.torbedor.app.host.api.isDebug
import com.torbedor.app.net.api.HttpSignOptions
import com.torbedor.app.net.api.HttpSignResult
import com.torbedor.app.net.api.IHttp
import com.torbedor.base.utils.JsonUtil
import com.torbedor.security.JNISecurity
import com.torbedor.utils.APPUtil
import java.lang.reflect.Type

/**
 * The host setting: a Java system property, read at every call, so a run or a test points the app
 * at another server (`-Dapp.host=http://127.0.0.1:8080`). Every [IHttp.Host] shares it.
 */
const val HOST_PROPERTY = "app.host"
const val DEFAULT_HOST = "https://api.shortplay.example"

/** Session values the account sets; sent as usr and zysid once [IHttp.notifyUrlParams] runs. */
object UrlParams {
    /** The signed user. */
    @Volatile
    var usr: String = ""

    /** The session id. */
    @Volatile
    var zysid: String = ""
}

internal object AppHttp : IHttp {
    @Volatile
    private var urlParams: Map<String, String> = emptyMap()

    /** JsonUtil's Gson, reading any JSON value into a String target as its text. */
    private val gson: Gson by lazy {
        JsonUtil.gson.newBuilder().registerTypeAdapter(String::class.java, RawStringAdapter).create()
    }

    init {
        notifyUrlParams()
    }

    override fun getHostPath(host: IHttp.Host): String =
        System.getProperty(HOST_PROPERTY, DEFAULT_HOST).trimEnd('/')

    override fun getUrlParam(name: String): String? = urlParams[name]

    override fun notifyUrlParams() {
        urlParams = linkedMapOf(
            "usr" to UrlParams.usr,
            "zysid" to UrlParams.zysid,
            "p2" to host().channelId,
            "p3" to APPUtil.VERSION_CODE.toString()
        )
    }

    /** The common URL parameters that have a value. */
    fun commonParams(): Map<String, String> = urlParams.filterValues { it.isNotEmpty() }

    @Suppress("UNCHECKED_CAST")
    override fun <T> parseObject(text: String?, type: Type): T? {
        if (text == null) return null
        if (type == String::class.java) return text as T
        // fastjson's own types (JSONObject, JSONArray) come from fastjson, everything else from Gson
        return if (JSON::class.java.isAssignableFrom(TypeToken.get(type).rawType)) {
            JSON.parseObject<T>(text, type)
        } else {
            gson.fromJson<T>(text, type)
        }
    }

    /** The signer may put "ver" and "sec" into the map it is handed. */
    override fun sign(opts: HttpSignOptions): HttpSignResult {
        val out = HashMap<String, String>()
        val bytes = JNISecurity.signRequest(isDebug(), opts.text.toByteArray(), opts.timestamp.toLongOrNull() ?: 0L, out)
        return HttpSignResult(
            sign = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "",
            ver = out["ver"] ?: "",
            sec = out["sec"] ?: ""
        )
    }

    /** A String read from any JSON value: an object or array as its JSON text. */
    private object RawStringAdapter : TypeAdapter<String>() {
        override fun read(reader: JsonReader): String? = when (reader.peek()) {
            JsonToken.NULL -> null.also { reader.nextNull() }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> JsonParser.parseReader(reader).toString()
            else -> reader.nextString()
        }

        override fun write(writer: JsonWriter, value: String?) {
            writer.value(value)
        }
    }
}
