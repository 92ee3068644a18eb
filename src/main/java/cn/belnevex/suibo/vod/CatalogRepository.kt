package cn.belnevex.suibo.vod

import android.content.Context
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches Apple CMS sources and reads their details. fetch is TvSourceClient.fetch: it takes a
 * URL, a System.nanoTime() deadline and the connect and read timeouts, and returns the reply as
 * JSON with a top-level list.
 */
class CatalogRepository(context: Context, private val fetch: (String, Long, Int, Int) -> String) {
    data class SourceStats(val ewmaNanos: Long)

    /**
     * Fetches once more after an IO failure when allowRetry is set and the deadline leaves time.
     */
    fun sourceFetch(url: String, deadline: Long, allowRetry: Boolean, timeoutMs: Int = 8_000, connectTimeoutMs: Int = 3_000, maxTextBytes: Int = 2 * 1024 * 1024): String {
        var retry = allowRetry
        while (true) {
            try {
                val text = fetch(url, minOf(deadline, System.nanoTime() + timeoutMs * 1_000_000L), connectTimeoutMs, timeoutMs)
                if (text.length > maxTextBytes) throw SourceSearchException("片源响应过大", false)
                return text
            } catch (error: IOException) {
                if (!retry || System.nanoTime() >= deadline) throw error
                retry = false
            }
        }
    }

    fun json(body: String) = JSONObject(body)

    /**
     * Keeps the rows whose title holds the term, leaving out blank ids and adult rows.
     */
    fun parseList(body: String, source: MediaSource, term: String): List<VideoItem> {
        val list = json(body).optJSONArray("list") ?: JSONArray()
        val wanted = ProgrammeIdentity.titleKey(term)
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .filterNot(::adult)
            .map { item(it, source, it.optString("vod_id").trim(), it.optString("vod_name").trim()) }
            .filter { it.id.isNotBlank() && ProgrammeIdentity.titleKey(it.title).contains(wanted) }
    }

    fun item(json: JSONObject, source: MediaSource, id: String, title: String) = VideoItem(
        id, title, source.id, source.name, source.url,
        cover = json.optString("vod_pic").trim(),
        year = json.optString("vod_year").trim(),
        remarks = json.optString("vod_remarks").trim(),
        content = json.optString("vod_content").trim(),
    )

    fun adult(json: JSONObject) = ADULT.containsMatchIn(json.optString("type_name") + " " + json.optString("vod_class"))

    /**
     * Lines are split by "$$$" and episodes by "#", each episode written "name$url". An episode
     * with no name is called after the title; episodes without an http(s) URL and lines left empty
     * are dropped.
     */
    fun parseLines(from: String, urls: String, title: String): List<PlayLine> {
        val names = from.split("\$\$\$")
        return urls.split("\$\$\$").mapIndexedNotNull { index, line ->
            val episodes = line.split("#").mapNotNull { part ->
                val name = part.substringBefore('$', "").trim().ifBlank { title }
                val url = part.substringAfter('$').trim()
                Episode(name, url).takeIf { isHttp(url) }
            }
            PlayLine(names.getOrNull(index)?.trim().orEmpty().ifBlank { "线路${index + 1}" }, episodes).takeIf { episodes.isNotEmpty() }
        }
    }

    fun normalizeUrl(url: String) = url.trim().trimEnd('/').lowercase()

    /**
     * Latency is blended 70/30 into the source's average; a failure counts as a 6 s answer.
     */
    fun recordSuccess(source: MediaSource, nanos: Long) {
        sourceStats.compute(normalizeUrl(source.url)) { _, old -> SourceStats(if (old == null) nanos else (old.ewmaNanos * 7 + nanos * 3) / 10) }
    }

    fun recordFailure(source: MediaSource) = recordSuccess(source, 6_000_000_000L)

    /**
     * Enabled sources first, then the faster on average.
     */
    fun prioritizedSources(sources: List<MediaSource>): List<MediaSource> =
        sources.sortedWith(LatencyTieBreaker(compareBy<MediaSource> { !it.enabled }, this))

    suspend fun searchSource(term: String, source: MediaSource, timeoutMs: Long, connectMs: Int): List<VideoItem> {
        val started = System.nanoTime()
        return try {
            CatalogRepositorySearchSource(timeoutMs, this, source, term, connectMs)().also { recordSuccess(source, System.nanoTime() - started) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            recordFailure(source)
            throw error
        }
    }

    companion object {
        private val ADULT = Regex("伦理|倫理|情色|福利|成人|三级|写真")
        val sourceStats = ConcurrentHashMap<String, SourceStats>()

        fun buildQuery(url: String, wd: String) = "${api(url)}ac=videolist&wd=${URLEncoder.encode(wd, "UTF-8")}"
        fun buildDetail(url: String, id: String) = "${api(url)}ac=videolist&ids=${URLEncoder.encode(id, "UTF-8")}"
        private fun api(url: String) = url.trim().let { if ('?' in it) "$it&" else "$it?" }

        /**
         * The term sent to a source: trimmed, with runs of white space made one space.
         */
        fun playbackQuery(term: String) = term.trim().replace(Regex("\\s+"), " ")

        fun isHttp(url: String) = runCatching { URI(url.trim()).let { it.scheme.lowercase() in setOf("http", "https") && !it.host.isNullOrBlank() } }.getOrDefault(false)

        fun deadline() = System.nanoTime() + 12_000_000_000L
    }
}
