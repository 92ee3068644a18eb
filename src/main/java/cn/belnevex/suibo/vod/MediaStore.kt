package cn.belnevex.suibo.vod

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the sources, the watch history, the session handed to the player and the autoplay setting
 * in SharedPreferences as JSON. Missing or corrupt JSON reads as empty.
 */
class MediaStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("media-store", Context.MODE_PRIVATE)

    var autoplayNext: Boolean
        get() = prefs.getBoolean("autoplay-next", true)
        set(value) = prefs.edit().putBoolean("autoplay-next", value).apply()

    fun sources(): List<MediaSource> = array("sources").map {
        MediaSource(it.getString("id"), it.getString("name"), it.getString("url"), it.optBoolean("enabled", true))
    }

    fun setSources(sources: List<MediaSource>) = put("sources", sources.map {
        JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("enabled", it.enabled)
    })

    /**
     * Newest first.
     */
    fun history(): List<HistoryEntry> = array("history").mapNotNull { runCatching { HistoryEntry(decode(it)) }.getOrNull() }

    /**
     * The programme's earlier entry, from any source, gives way to this one at the front; at most
     * 50 are kept.
     */
    @Synchronized fun recordHistory(state: PlaybackState) =
        put("history", (listOf(state) + history().map { it.state }.filterNot { ProgrammeIdentity.same(it.detail.item, state.detail.item) }).take(50).map(::encode))

    @Synchronized fun removeHistories(keys: Set<String>) =
        put("history", history().map { it.state }.filterNot { it.detail.item.key in keys }.map(::encode))

    fun saveSession(state: PlaybackState) = prefs.edit().putString("session", encode(state).toString()).apply()

    fun session(): PlaybackState? = runCatching { decode(JSONObject(prefs.getString("session", null)!!)) }.getOrNull()

    private fun array(key: String): List<JSONObject> =
        runCatching { JSONArray(prefs.getString(key, "[]")).let { array -> List(array.length(), array::getJSONObject) } }.getOrDefault(emptyList())

    private fun put(key: String, values: List<JSONObject>) = prefs.edit().putString(key, JSONArray(values).toString()).apply()

    private fun encode(state: PlaybackState): JSONObject {
        val item = state.detail.item
        return JSONObject()
            .put("item", JSONObject().put("id", item.id).put("title", item.title).put("sourceId", item.sourceId).put("sourceName", item.sourceName)
                .put("sourceUrl", item.sourceUrl).put("cover", item.cover).put("year", item.year).put("remarks", item.remarks).put("content", item.content))
            .put("lines", JSONArray(state.detail.lines.map { line ->
                JSONObject().put("name", line.name).put("episodes", JSONArray(line.episodes.map { JSONObject().put("name", it.name).put("url", it.url) }))
            }))
            .put("episode", state.episodeIndex).put("line", state.lineIndex).put("position", state.positionMs)
            .put("playWhenReady", state.playWhenReady).put("autoplay", state.autoplay)
    }

    private fun decode(json: JSONObject): PlaybackState {
        val item = json.getJSONObject("item")
        val lines = json.getJSONArray("lines")
        return PlaybackState(
            VideoDetail(
                VideoItem(item.getString("id"), item.getString("title"), item.getString("sourceId"), item.getString("sourceName"), item.getString("sourceUrl"),
                    item.optString("cover"), item.optString("year"), item.optString("remarks"), item.optString("content")),
                List(lines.length()) { index ->
                    val line = lines.getJSONObject(index)
                    val episodes = line.getJSONArray("episodes")
                    PlayLine(line.getString("name"), List(episodes.length()) { episodes.getJSONObject(it).let { episode -> Episode(episode.getString("name"), episode.getString("url")) } })
                },
            ),
            json.getInt("episode"), json.getInt("line"), json.optLong("position"), json.optBoolean("playWhenReady", true), json.optBoolean("autoplay"),
        )
    }
}
