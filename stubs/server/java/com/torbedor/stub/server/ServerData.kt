// The stand-in for the app's server: the data it answers from, read from its data.json (stubs/server,
// a test resource). Every class has defaults, so a key left out of the file reads as empty.
package com.torbedor.stub.server

import com.google.gson.Gson
import com.google.gson.JsonObject

/** [url] is the one played first; [clarity] has the play URLs by clarity (540, 720, 1080). */
class Episode(val id: String = "", val duration: Int = 0, val url: String = "", val clarity: Map<Int, String> = emptyMap())

/** A paid drama ([price] > 0) plays its first [freeEpisodes] episodes; the others are locked for everybody, as nobody pays here. */
class Drama(
    val id: String = "",
    val name: String = "",
    val author: String = "",
    val authorName: String = "",
    val cover: String = "",
    val introduce: String = "",
    val tags: List<String> = emptyList(),
    val sourceType: Int = 0,
    val price: Int = 0,
    val complete: Boolean = false,
    val collectCount: Int = 0,
    val favorCount: Int = 0,
    val episodes: List<Episode> = emptyList(),
    val freeEpisodes: Int = 0,
) {
    fun locked(order: Int) = price > 0 && order > freeEpisodes
}

/** A theater board: [plays] are drama ids. */
class Section(val id: String = "", val componentType: String = "", val title: String = "", val plays: List<String> = emptyList())

/** A theater tab and its boards; [banners] are drama ids. */
class Channel(
    val key: String = "",
    val title: String = "",
    val arithmeticId: String = "",
    val source: Int = 0,
    val icon: String = "",
    val banners: List<String> = emptyList(),
    val sections: List<Section> = emptyList(),
)

/** One step of a small-amount task: done once the visitor has watched [num] episodes. */
class SubTask(val num: Int = 0, val giftType: String = "", val amount: Int = 0)

class SmallTask(
    val id: String = "",
    val actId: String = "",
    val type: String = "",
    val subType: String = "",
    val title: String = "",
    val subTitle: String = "",
    val intervalTime: Int = 0,
    val subTasks: List<SubTask> = emptyList(),
)

/** The newest app build; [size] is the length of its download. */
class Update(
    val versionCode: Int = 0,
    val force: Boolean = false,
    val maxPopLimit: Int = 0,
    val popCycle: String = "",
    val appStoreReady: Int = 0,
    val content: String = "",
    val fileName: String = "",
    val size: Int = 0,
)

/** An ad campaign that brought installs of [channel] to drama [play]. */
class Delivery(val channel: String = "", val source: String = "", val play: String = "", val clickTime: String = "", val cps: String? = null)

/** One coin circle of the video task: done at [durationLimit] watch seconds of the day, worth [coins]. */
class Circle(val id: String = "", val durationLimit: Int = 0, val coins: Int = 0)

class VideoTask(val id: String = "", val actId: String = "", val title: String = "", val circles: List<Circle> = emptyList())

/** The red envelope: [coins] once [adCount] reward ads are watched. */
class RedEnvelope(val id: String = "", val actId: String = "", val title: String = "", val coins: Int = 0, val adCount: Int = 0)

/** The gold task: [eggs] eggs, each opened after [duration] watch seconds and worth [coins]. */
class GoldTask(
    val actionId: String = "",
    val taskId: String = "",
    val subTaskId: String = "",
    val eggs: Int = 0,
    val coinTotal: Int = 0,
    val duration: Int = 0,
    val coins: Int = 0,
)

class ServerData(
    val dramas: List<Drama> = emptyList(),
    val channels: List<Channel> = emptyList(),
    /** Welfare guide activities: act id to its task list, sent as they are. */
    val guides: Map<String, JsonObject> = emptyMap(),
    val smallTasks: List<SmallTask> = emptyList(),
    /** The cash task (an OriginCoinTaskBean), sent as it is. */
    val cashTask: JsonObject? = null,
    /** The new-user gift (the app's NewUserTaskBean), sent as it is. */
    val newUserTask: JsonObject = JsonObject(),
    val update: Update = Update(),
    /** Remote configuration: key to text value. */
    val config: Map<String, String> = emptyMap(),
    /** Power-up configuration per scene code, sent as it is. */
    val scenes: Map<String, JsonObject> = emptyMap(),
    /** A/B experiment key to its groups. */
    val experiments: Map<String, List<String>> = emptyMap(),
    val deliveries: List<Delivery> = emptyList(),
    val videoTask: VideoTask = VideoTask(),
    val redEnvelope: RedEnvelope? = null,
    /** The ad-free task (the app's NoAdTaskBean), sent as it is. */
    val noAdTask: JsonObject? = null,
    val goldTask: GoldTask? = null,
    /** The reward ad tasks: video_again, gold_video (the app's AdData) and slide_up stages, sent as they are. */
    val adTasks: JsonObject = JsonObject(),
    /** Cash (yuan, as text) a user needs to withdraw. */
    val withdrawLevel: String = "",
    /** The app's A/B experiments (ABConfig): key or id to its groups. */
    val abConfig: Map<String, List<String>> = emptyMap(),
    /** Dramas every visitor's wish list starts with. */
    val wishes: List<String> = emptyList(),
) {
    fun drama(id: String?): Drama? = dramas.firstOrNull { it.id == id }

    /** The drama of episode [id] and the episode's order (from 1). */
    fun episode(id: String?): Pair<Drama, Int>? {
        for (drama in dramas) {
            val index = drama.episodes.indexOfFirst { it.id == id }
            if (index >= 0) return drama to index + 1
        }
        return null
    }

    companion object {
        /** The data.json next to this class on the test class path. */
        fun load(): ServerData {
            val stream = ServerData::class.java.getResourceAsStream("data.json")
                ?: error("data.json of the server stand-in is not on the class path")
            return stream.reader().use { Gson().fromJson(it, ServerData::class.java) }
        }
    }
}
