/*
 * Stateless helpers for playback candidates: display labels for quality and source, picking the
 * next untried candidate, clamping seek targets, and grouping candidates by height.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.PlaybackCandidate
import cn.belnevex.suibo.vod.PlaybackResolver

internal object TvPlaybackPolicy {
    /**
     * Standard heights show as "P" labels (720 becomes "720P", and 2160 uses its own label). A
     * non-standard height with a known width shows both, such as "1920×800"; with width 0 it falls
     * back to "800P".
     */
    fun quality(height: Int, width: Int = 0): String = when { height <= 0 -> "清晰度待识别"; width > 0 && height !in setOf(2160,1440,1080,720,480,360) -> "${width}×${height}"; height == 2160 -> "4K"; else -> "${height}P" }
    fun source(candidate: PlaybackCandidate): String {
        candidate.health.officialPlatform.takeIf(String::isNotBlank)?.let { return it }
        // Dashes and spaces are stripped from both ends, and a blank name uses a default label.
        // Names in the set below get a suffix.
        val raw = candidate.state.detail.item.sourceName.trim { it == '-' || it == ' ' }.ifBlank { "播放线路" }
        return if (raw in setOf("爱奇艺","优酷","腾讯视频","芒果TV")) "$raw\u8d44\u6e90" else raw
    }
    /**
     * Duplicate URLs and already attempted URLs are removed before ranking. The preferred height
     * wins, then failedHeight, then the top ranked candidate; the result is null when nothing is
     * left.
     */
    fun choose(values: List<PlaybackCandidate>, attempted: Set<String>, preferred: Int?, failedHeight: Int? = null) =
        PlaybackResolver.rank(values.distinctBy(PlaybackCandidate::url).filterNot { it.url in attempted }).let { ranked ->
            val target = preferred ?: failedHeight
            ranked.firstOrNull { target != null && it.health.height == target } ?: ranked.firstOrNull()
        }
    /**
     * Each step is 10 000 ms. With duration 60 000 and position 55 000, one step gives 59 000,
     * because the target stays 1 s short of the end. A negative result clamps to 0.
     */
    fun seekTarget(position: Long, duration: Long, steps: Int) = (position + steps * 10_000L).coerceIn(0L, (duration - 1_000).coerceAtLeast(0L))
    /**
     * groupBy keeps insertion order, so groups iterate from the highest height down, and each URL
     * keeps its first occurrence.
     */
    fun grouped(values: List<PlaybackCandidate>) = values.distinctBy(PlaybackCandidate::url).sortedByDescending { it.health.height }.groupBy { it.health.height }
}
