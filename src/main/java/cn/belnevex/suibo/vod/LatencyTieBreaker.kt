/*
 * Orders media sources by a wrapped comparator and settles its ties by each source's recorded
 * average latency, read from the shared source stats by normalized URL.
 */
package cn.belnevex.suibo.vod

internal class LatencyTieBreaker(private val comparator: Comparator<MediaSource>,
                                 private val repository: CatalogRepository) : Comparator<MediaSource> {
    /**
     * Latency only breaks ties left by the wrapped comparator.
     */
    override fun compare(left: MediaSource, right: MediaSource): Int {
        val primary = comparator.compare(left, right)
        if (primary != 0) return primary
        // A source with no stats or a non-positive average counts as 1.5 s. It ranks behind
        // sources measured faster than that and ahead of slower ones.
        val leftLatency = CatalogRepository.sourceStats[repository.normalizeUrl(left.url)]
            ?.ewmaNanos?.takeIf { it > 0L } ?: 1_500_000_000L
        val rightLatency = CatalogRepository.sourceStats[
                repository.normalizeUrl(right.url)
        ]?.ewmaNanos?.takeIf { it > 0L } ?: 1_500_000_000L
        return compareValues(leftLatency, rightLatency)
    }
}
