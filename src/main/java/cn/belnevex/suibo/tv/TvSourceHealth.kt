/*
 * Tracks per-endpoint latency and failure streaks, capped at 32 entries, and sorts sources so
 * recently failing ones go last and faster ones come first.
 */
package cn.belnevex.suibo.tv

import android.os.SystemClock
import cn.belnevex.suibo.vod.MediaSource
import okhttp3.HttpUrl.Companion.toHttpUrl

class TvSourceHealth(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private data class Health(val ms: Long, val failures: Int, val failedAt: Long)
    private val health = LinkedHashMap<String, Health>()

    @Synchronized fun record(endpoint: String, success: Boolean, ms: Long) {
        val old = health[endpoint]
        /**
         * Success blends latency as 70% old plus 30% new (1000 then 2000 gives 1300) and clears
         * failures; failure keeps latency, defaulting to 1500.
         */
        health[endpoint] = if (success) Health(if (old == null || old.ms == 0L) ms else (old.ms * 7 + ms * 3) / 10, 0, 0L)
        else Health(old?.ms ?: 1_500L, (old?.failures ?: 0) + 1, now())
        /**
         * Reassigning a key keeps its insertion slot, so the earliest-added endpoint is evicted
         * first.
         */
        while (health.size > 32) health.remove(health.keys.first())
    }

    @Synchronized fun degraded(url: String): Boolean = health[endpoint(url)]?.let { it.failures >= 2 && now() - it.failedAt < 120_000L } == true

    @Synchronized fun order(sources: List<MediaSource>): List<MediaSource> =
        sources.sortedWith(compareBy<MediaSource> { degraded(it.url) }.thenBy { health[endpoint(it.url)]?.ms ?: 1_500L })

    companion object {
        // Strips credentials, query, fragment and trailing slash; any unparsable address shares
        // one fixed fallback key.
        fun endpoint(address: String): String = runCatching { address.toHttpUrl().newBuilder().username("").password("").query(null).fragment(null).build().toString().trimEnd('/') }.getOrDefault("无效片源地址")
    }
}
