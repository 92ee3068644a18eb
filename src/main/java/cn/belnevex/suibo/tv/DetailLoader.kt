/*
 * Fetches one programme's detail by launching up to three concurrent fetches from distinct source
 * URLs and returning the first result sent to a channel, or null on timeout or when every fetch
 * fails.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.MediaSource
import cn.belnevex.suibo.vod.VideoDetail
import cn.belnevex.suibo.vod.VideoItem
import cn.belnevex.suibo.vod.fetchDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

// Race at most three of the best-ranked sources of the same programme and adopt
// whichever answers first within the budget.
internal suspend fun TvMainActivity.fetchDetail(group: List<VideoItem>): VideoDetail? = coroutineScope {
    val results = Channel<VideoDetail>(Channel.UNLIMITED)
    val order = TvSourceRuntime.client.health.order(
        group.map { MediaSource(it.sourceId, it.sourceName, it.sourceUrl) }
    )
    // A URL missing from order gets index -1, so it sorts ahead of ranked URLs.
    val picks = group.sortedBy { item -> order.indexOfFirst { it.url == item.sourceUrl } }
        .distinctBy { it.sourceUrl }
        .take(3)
    val jobs = picks.map { item ->
        launch {
            try {
                results.send(repository.fetchDetail(item))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Another source may still answer.
            }
        }
    }
    // Closing once all fetches end makes receiveCatching yield null when none succeeded.
    val closer = launch {
        jobs.joinAll()
        results.close()
    }
    // The 12-second budget covers waiting only; losers are cancelled just below.
    val detail = withTimeoutOrNull(12_000) { results.receiveCatching().getOrNull() }
    jobs.forEach { it.cancel() }
    closer.cancel()
    results.cancel()
    detail
}
