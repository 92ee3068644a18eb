package cn.belnevex.suibo.vod

internal class LatencyTieBreaker<T>(private val comparator: Comparator<T>,
                                   private val repository: CatalogRepository) : Comparator<T> {
    /**
     * Latency only breaks ties left by the wrapped comparator. Both arguments must be MediaSource
     * or the casts throw.
     */
    override fun compare(left: T, right: T): Int {
        val primary = comparator.compare(left, right)
        if (primary != 0) return primary
        val leftSource = left as MediaSource
        val leftLatency = CatalogRepository.sourceStats[repository.normalizeUrl(leftSource.url)]
            ?.ewmaNanos?.takeIf { it > 0L } ?: 1_500_000_000L
        val rightSource = right as MediaSource
        val rightLatency = CatalogRepository.sourceStats[
                repository.normalizeUrl(rightSource.url)
        ]?.ewmaNanos?.takeIf { it > 0L } ?: 1_500_000_000L
        return compareValues(leftLatency, rightLatency)
    }
}
