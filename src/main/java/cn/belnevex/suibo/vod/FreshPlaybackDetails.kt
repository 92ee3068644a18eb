/*
 * Streams fresh playback details for one programme by searching every usable source, four at a
 * time. The public extension launches one IO coroutine per source, and all of them share a
 * semaphore, an overall 30 s deadline and the channel behind the returned flow. Each source first
 * searches by the programme's playback title and emits every non-adult result that matches the
 * target. If a result has no play lines, its detail record is fetched by id. If the search emitted
 * nothing and the source is the target's own source, the target id is looked up directly. Each
 * source's elapsed time or failure is recorded on the repository.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray

private suspend fun CoroutineScope.freshPlaybackDetails(gate: Semaphore,
                                                        playDeadline: Long,
                                                        target: VideoItem,
                                                        repository: CatalogRepository,
                                                        source: MediaSource,
                                                        producer: ProducerScope<VideoDetail>) {
    // Each fetch gets at most 18 s, but never past the shared deadline. With 25 s left it gets 18
    // s, and with 5 s left it gets 5 s. The start time is taken after the permit is acquired, so
    // time spent waiting for the permit is not counted.
    gate.withPermit { val stageDeadline = minOf(playDeadline, System.nanoTime() + 18_000_000_000L)
        val started = System.nanoTime()
        try {
            // Tracks whether the search emitted anything; the direct lookup below runs only while
            // this is false.
            var sent = false
            val query = CatalogRepository.playbackQuery(
                ProgrammeIdentity.playbackTitle(target)
            )
            val list = repository.json(
                repository.sourceFetch(
                    CatalogRepository.buildQuery(source.url, query),
                    stageDeadline, true, 18_000
                )
            ).optJSONArray("list") ?: JSONArray()
            for (i in 0 until list.length()) {
                // Stops between results once the flow's collector has cancelled.
                coroutineContext.ensureActive()
                val value = list.optJSONObject(i) ?: continue
                val id = value.optString("vod_id")
                val title = value.optString("vod_name").trim()
                val resolved = repository.item(value, source, id, title)
                // Skips a row with a blank resolved id, an adult row, or a row that is a different
                // programme.
                if (resolved.id.isBlank() || repository.adult(value) ||
                    !ProgrammeIdentity.same(resolved, target)) continue
                val lines = repository.parseLines(
                    value.optString("vod_play_from"),
                    value.optString("vod_play_url"),
                    resolved.title)
                val detail = when {
                    lines.isNotEmpty() -> VideoDetail(resolved, lines)
                    else -> {
                        // The search row had no play lines, so the detail record for the same id
                        // is fetched instead.
                        val repair = repository.json(
                            repository.sourceFetch(
                                CatalogRepository.buildDetail(
                                    source.url, resolved.id
                                ), stageDeadline, true, 18_000
                            )
                        ).optJSONArray("list") ?: JSONArray()
                        // Only an unambiguous match on the id is used
                        val match = (0 until repair.length())
                            .mapNotNull { repair.optJSONObject(it) }
                            .singleOrNull { it.optString("vod_id") == resolved.id }
                            ?.takeUnless { repository.adult(it) }
                        val repaired = match?.let {
                            repository.item(it, source, resolved.id, it.optString("vod_name").trim())
                        }
                        // The detail record is used only if it also matches the target. It can
                        // still yield empty lines, which the check below drops.
                        if (match != null && repaired != null && ProgrammeIdentity.same(repaired, target)) {
                            VideoDetail(
                                repaired,
                                repository.parseLines(
                                    match.optString("vod_play_from"),
                                    match.optString("vod_play_url"),
                                    repaired.title))
                        } else {
                            null
                        }
                    }
                }
                // Both a null detail and one with no lines are dropped without marking the source
                // as sent.
                if (detail?.lines?.isNotEmpty() == true) {
                    producer.send(detail)
                    sent = true
                }
            }
            // Nothing found by search: look the target up directly on its own source
            if (!sent && repository.normalizeUrl(source.url) ==
                repository.normalizeUrl(target.sourceUrl)
            ) {
                val list = repository.json(
                    repository.sourceFetch(
                        CatalogRepository.buildDetail(
                            source.url, target.id
                        ), stageDeadline, true, 18_000
                    )
                ).optJSONArray("list") ?: JSONArray()
                // The lookup is used only if exactly one row has the target's id; none or
                // duplicates give null.
                val value = (0 until list.length())
                    .mapNotNull { list.optJSONObject(it) }
                    .singleOrNull { it.optString("vod_id") == target.id }
                if (value != null && !repository.adult(value)) {
                    val resolved = repository.item(value, source, target.id, value.optString("vod_name").trim())
                    val lines = repository.parseLines(
                        value.optString("vod_play_from"),
                        value.optString("vod_play_url"),
                        resolved.title)
                    if (ProgrammeIdentity.same(resolved, target) && lines.isNotEmpty()) {
                        producer.send(VideoDetail(resolved, lines))
                    }
                }
            }
            // This is recorded even when nothing matched, because only an exception counts as a
            // failure.
            repository.recordSuccess(source, System.nanoTime() - started)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it propagates instead of being recorded as a source
            // failure.
            throw error
        } catch (_: Exception) {
            // Other errors are swallowed, so one failing source never ends the flow for the
            // others.
            repository.recordFailure(source)
        }
    }
}

/**
 * Looks the programme up again on every enabled source, four at a time within 30 s, and emits each
 * matching detail that has play lines as it arrives.
 */
fun CatalogRepository.freshPlaybackDetails(item: VideoItem, sources: List<MediaSource>): Flow<VideoDetail> = channelFlow {
    // Limits the fetches to four sources at a time.
    val gate = Semaphore(4)
    val playDeadline = System.nanoTime() + 30_000_000_000L
    // Only enabled HTTP sources are used, and the first source per normalized URL is kept, so no
    // endpoint is queried twice. The flow completes once every launched child finishes.
    sources.filter { it.enabled && CatalogRepository.isHttp(it.url) }.distinctBy { normalizeUrl(it.url) }.forEach { source ->
        launch(Dispatchers.IO) { freshPlaybackDetails(gate, playDeadline, item, this@freshPlaybackDetails, source, this@channelFlow) }
    }
}
