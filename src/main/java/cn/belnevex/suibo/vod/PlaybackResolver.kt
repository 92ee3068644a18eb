/*
 * Finds other playable streams for the requested episode. It gathers fresh details across sources
 * from the repository, picks the matching episode on each line, probes at most three stream URLs
 * at once, and emits a re-ranked list of healthy candidates after each successful probe. The probe
 * coroutines share the viable list, and the mutex serializes appending to it and sending it.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class PlaybackResolver(
    private val repository: CatalogRepository,
    private val inspect: suspend (String) -> StreamHealth? = { url -> StreamProbe().inspect(url) }
) {
    fun candidates(requested: PlaybackState, sources: List<MediaSource>): Flow<List<PlaybackCandidate>> = channelFlow {
        // If the requested line or episode index is out of range, the flow completes without
        // emitting anything.
        val selectedLine = requested.detail.lines.getOrNull(requested.lineIndex) ?: return@channelFlow
        val selectedEpisode = selectedLine.episodes.getOrNull(requested.episodeIndex) ?: return@channelFlow
        val permits = Semaphore(3)
        val accessLock = Mutex()
        // URLs probed for an earlier detail are skipped, so each URL is inspected at most once per
        // collection.
        val attempted = mutableSetOf<String>()
        val viable = mutableListOf<PlaybackCandidate>()
        repository.freshPlaybackDetails(requested.detail.item, sources).collect { detail ->
            detail.lines.mapIndexedNotNull { lineIndex, line ->
                // Same item with an identical episode list: reuse the requested episode position
                val positionIndex = EpisodeIdentity.matchIndex(line.episodes, selectedEpisode.name).takeIf { it >= 0 }
                    ?: if (
                        detail.item.key == requested.detail.item.key &&
                        selectedLine.episodes.map { EpisodeIdentity.key(it.name) } == line.episodes.map { EpisodeIdentity.key(it.name) }
                    ) requested.episodeIndex else -1
                // Lines with neither a name match nor an identical episode list are dropped. Each
                // detail is then deduplicated by URL and capped at 12 probes.
                positionIndex.takeIf { it >= 0 }?.let { index -> Triple(lineIndex, index, line.episodes[index]) }
            }
                .distinctBy { it.third.url }
                .take(12)
                .forEach { (lineIndex, episodeIndex, episode) ->
                    if (!attempted.add(episode.url)) return@forEach
                    launch {
                        permits.withPermit {
                            val health = try {
                                inspect(episode.url)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that stopping collection stops the
                                // probes. Other exceptions, like a null result, mean the stream is
                                // left out.
                                throw e
                            } catch (e: Exception) {
                                null
                            } ?: return@withPermit
                            accessLock.withLock {
                                viable += PlaybackCandidate(requested.copy(detail = detail, episodeIndex = episodeIndex, lineIndex = lineIndex), health)
                                // Each send carries a full re-sorted snapshot, and holding the
                                // lock keeps the list from changing while it is ranked.
                                send(rank(viable))
                            }
                        }
                    }
                }
        }
    }

    companion object {
        // Streams whose throughput covers 1.3x their bitrate come first
        fun rank(values: List<PlaybackCandidate>): List<PlaybackCandidate> = values.sortedWith(
            compareByDescending<PlaybackCandidate> {
                // For example, a bitrate of 2,000,000 needs a throughput of at least 2,600,000. A
                // zero bitrate always passes.
                it.health.bitrate == 0L || it.health.throughputBps >= it.health.bitrate * 13 / 10
            }
                .thenByDescending {
                    // Only streams below the threshold get a ratio, so 1.2 ranks above 0.9.
                    // Passing streams all score 0.0 and tie here.
                    if (it.health.bitrate > 0 && it.health.throughputBps < it.health.bitrate * 13 / 10) {
                        it.health.throughputBps.toDouble() / it.health.bitrate
                    } else {
                        0.0
                    }
                }
                .thenByDescending { it.health.height }
                .thenByDescending { it.health.officialPlatform.isNotBlank() }
                .thenByDescending { it.health.bitrate }
                .thenBy { it.health.elapsedMs }
        )
    }
}
