/*
 * Emits the combined feed once every source scan has finished. It merges the items from all scans
 * and keeps those for this region. It deduplicates them by key, lets the repository's board
 * history observe them, ranks them, and sends them with every failure message as one FeedProgress.
 */
package cn.belnevex.suibo.vod

import kotlin.Pair

import kotlinx.coroutines.channels.ProducerScope

internal class VarietyFeedEmitter(
    private val scope: ProducerScope<FeedProgress>,
    private val repository: CatalogRepository,
    private val region: String,
) {
    suspend operator fun invoke(
        scans: List<Pair<List<VideoItem>, List<String>>>,
        finished: Int,
        total: Int,
    ) {
        // Intermediate progress sends nothing, so a call emits only when finished equals total.
        if (finished != total) return
        val history = repository.boardUpdates
        val aggregated = scans.flatMap { it.first }
            .filter { it.region == region }
            .groupBy(VideoItem::key)
            .map { (_, duplicates) -> duplicates.maxBy(VideoItem::updatedAt) }
        val ranked = BoardRanking.rank(history.observe(aggregated))
        val failures = scans.flatMap { it.second }
        scope.send(
            FeedProgress(
                FeedResult(ranked, failures),
                finished,
                total,
            ),
        )
    }
}
