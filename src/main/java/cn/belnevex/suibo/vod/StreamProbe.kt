package cn.belnevex.suibo.vod

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that a stream answers and measures it within budgetMs. An HLS master gives the RESOLUTION
 * and BANDWIDTH of its best variant, whose media playlist names the first segment; that segment,
 * or a plain file itself, is sampled with a Range request to measure throughput. client has the
 * shape of TvSourceClient.media: (uri, range, redirects, deadline, ioMs).
 */
class StreamProbe(
    private val ioMs: Int = 3_000,
    private val budgetMs: Long = 8_000L,
    private val client: suspend (URI, String?, Int, Long, Int) -> StreamProbeResponse = ::javaNetMedia,
) {
    /**
     * Null when the stream or its first segment cannot be reached or read.
     */
    suspend fun inspect(url: String): StreamHealth? = try {
        val started = System.nanoTime()
        val end = started + budgetMs * 1_000_000L
        val uri = URI(url.trim())
        // A manifest is read whole; anything else is a plain file and is sampled directly.
        var response = client(uri, if (uri.path.orEmpty().endsWith(".m3u8", true)) null else SAMPLE, 0, end, ioMs)
        var sampleNanos = System.nanoTime() - started
        var height = 0
        var width = 0
        var bitrate = 0L
        var text = response.body.toString(Charsets.UTF_8)
        if (response.code in 200..299 && text.trimStart().startsWith("#EXTM3U")) {
            if (text.contains("#EXT-X-STREAM-INF")) {
                val lines = text.lines().map(String::trim)
                val bandwidth = { line: String -> Regex("[:,]BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L }
                val best = lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF") }.maxBy { bandwidth(lines[it]) }
                bitrate = bandwidth(lines[best])
                Regex("RESOLUTION=(\\d+)x(\\d+)").find(lines[best])?.let { width = it.groupValues[1].toInt(); height = it.groupValues[2].toInt() }
                val playlist = lines.drop(best + 1).first { it.isNotEmpty() && !it.startsWith("#") }
                response = client(response.uri.resolve(playlist), null, 0, end, ioMs)
                text = response.body.toString(Charsets.UTF_8)
            }
            val segment = text.lines().map(String::trim).first { it.isNotEmpty() && !it.startsWith("#") }
            val sampleStarted = System.nanoTime()
            response = client(response.uri.resolve(segment), SAMPLE, 0, end, ioMs)
            sampleNanos = System.nanoTime() - sampleStarted
        }
        if (response.code !in 200..299 || response.body.isEmpty()) {
            null
        } else {
            StreamHealth(
                height, width, bitrate,
                response.body.size * 8L * 1_000_000_000L / sampleNanos.coerceAtLeast(1L),
                (System.nanoTime() - started) / 1_000_000L,
                CatalogRules.officialPlatform(url),
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }

    companion object {
        private const val SAMPLE = "bytes=0-65535"
    }
}

/**
 * The java.net form of TvSourceClient.media: follows redirects itself and reads at most 512 KiB,
 * or 64 KiB for a ranged request.
 */
private suspend fun javaNetMedia(uri: URI, range: String?, redirects: Int, end: Long, ioMs: Int): StreamProbeResponse = withContext(Dispatchers.IO) {
    val timeout = ((end - System.nanoTime()) / 1_000_000L).coerceIn(1L, ioMs.toLong()).toInt()
    val connection = uri.toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        if (range != null) connection.setRequestProperty("Range", range)
        val code = connection.responseCode
        val body = if (code in 200..299) connection.inputStream.use { it.readNBytes(if (range == null) 512 * 1024 else 64 * 1024) } else ByteArray(0)
        val total = connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: connection.contentLengthLong.coerceAtLeast(0L)
        StreamProbeResponse(code, connection.contentType.orEmpty(), body, redirects, connection.url.toURI(), total)
    } finally {
        connection.disconnect()
    }
}
