/*
 * Runs a search across several media sources at once and streams merged, progressively updated
 * results as TvSearchState snapshots. Sources are filtered, deduplicated and capped, then queried
 * concurrently under a permit limit. Each finished request updates shared maps under a mutex and
 * emits a new snapshot. If every source returns nothing, up to three sources with retryable
 * failures are queried once more before a final snapshot marked done closes the flow.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.CatalogRepository
import cn.belnevex.suibo.vod.MediaSource
import cn.belnevex.suibo.vod.ProgrammeIdentity
import cn.belnevex.suibo.vod.SourceSearchException
import cn.belnevex.suibo.vod.VideoItem

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class TvSearch(
    private val load: suspend (String, MediaSource, Boolean) -> List<VideoItem>,
    private val retryDelayMs: Long = 350,
    private val health: TvSourceHealth? = null,
) {
    /**
     * Retries get a 10000 ms timeout; first attempts get 3000 ms when health reports the source
     * degraded, otherwise 6000 ms. The last argument is 5000 on retry and 3000 otherwise.
     */
    constructor(repository: CatalogRepository, health: TvSourceHealth? = null) : this(
        load = { term, source, retrying ->
            val timeout = if (retrying) 10_000L else if (health?.degraded(source.url) == true) 3_000L else 6_000L
            repository.searchSource(term, source, timeout, if (retrying) 5_000 else 3_000)
        },
        health = health,
    )

    fun updates(term: String, sources: List<MediaSource>): Flow<TvSearchState> = channelFlow {
        // Sources keep the health ordering when health is set. Only enabled sources whose URL
        // starts with "http" in any case are kept. URLs differing only by surrounding spaces or
        // trailing slashes count as one, and at most 12 are queried.
        val enabled = (health?.order(sources) ?: sources).filter { it.enabled && it.url.startsWith("http", true) }
            .distinctBy { it.url.trim().trimEnd('/') }
            .take(12)
        // A retry overwrites the first attempt's entry for the same URL, so each source
        // contributes only its latest result.
        val rows = linkedMapOf<String, List<VideoItem>>()
        val failures = linkedMapOf<String, TvSearchFailure>()
        // At most four loads run at the same time.
        val gate = Semaphore(4)
        // Requests run on IO threads, so writes to rows, failures and completed, and the emit that
        // reads them, are serialized here.
        val mutex = Mutex()
        var completed = 0

        // Flattening keeps the first item for each duplicate key. Exact title-key matches sort
        // ahead of all others, then newer years come first, and an unparsable year counts as 0.
        // For example, an exact match from 2019 precedes a non-match from 2023.
        suspend fun emit(retrying: Boolean = false, done: Boolean = false) {
            val exactTitle = ProgrammeIdentity.titleKey(term)
            val items = rows.values.flatten()
                .distinctBy(VideoItem::key)
                .sortedWith(
                    compareBy<VideoItem> { ProgrammeIdentity.titleKey(it.title) != exactTitle }
                        .thenByDescending { it.year.toIntOrNull() ?: 0 },
                )
            send(
                TvSearchState(
                    items = items,
                    completed = completed,
                    total = enabled.size,
                    failures = failures.values.toList(),
                    retrying = retrying,
                    done = done,
                ),
            )
        }

        suspend fun request(source: MediaSource, retrying: Boolean) {
            gate.withPermit {
                // Cancellation is rethrown so that stopping the flow still stops the loads. Any
                // other exception becomes an empty list plus a classified failure.
                val result = try {
                    load(term, source, retrying) to null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    emptyList<VideoItem>() to classify(source, error)
                }
                mutex.withLock {
                    rows[source.url] = result.first
                    val failure = result.second
                    // A success clears any failure recorded earlier for that source.
                    if (failure == null) failures.remove(source.url) else failures[source.url] = failure
                    // Retries leave completed unchanged, so it never exceeds total.
                    if (!retrying) completed++
                    emit(retrying = retrying)
                }
            }
        }

        emit()
        // Waits for every first-round request before the empty-result check reads rows.
        coroutineScope {
            enabled.forEach { source -> launch(Dispatchers.IO) { request(source, retrying = false) } }
        }

        // Nothing found at all: try up to three retryable sources once more after a short pause.
        if (rows.values.all { it.isEmpty() }) {
            val retryable = enabled.filter { failures[it.url]?.retryable == true }.take(3)
            if (retryable.isNotEmpty()) {
                // The retrying snapshot goes out before the pause, so consumers can show the retry
                // state while waiting.
                emit(retrying = true)
                delay(retryDelayMs)
                coroutineScope {
                    retryable.forEach { source -> launch(Dispatchers.IO) { request(source, retrying = true) } }
                }
            }
        }
        emit(done = true)
    }

    companion object {
        /**
         * Reason checks run in order: exception types carrying their own reason come first, then
         * HTTP text in the message, then network exception types. Any IOException counts as
         * retryable. Other errors are retryable only for the timeout text or HTTP 429/5xx, so
         * "HTTP 503" is retryable and "HTTP 404" is not.
         */
        private fun classify(source: MediaSource, error: Exception): TvSearchFailure {
            val message = error.message.orEmpty()
            val reason = when {
                error is TvSourceException -> error.diagnostic.reason
                error is SourceSearchException -> error.message ?: "片源响应异常"
                message.contains("HTTP 429") -> "片源繁忙"
                message.contains("HTTP ") -> "片源服务错误"
                error is UnknownHostException -> "域名解析失败"
                error is SocketTimeoutException || message.contains("超时") -> "连接超时"
                error is SSLException -> "安全连接失败"
                error is IOException -> "网络连接失败"
                else -> "片源响应格式异常"
            }
            val retryable = when (error) {
                is TvSourceException -> error.diagnostic.retryable
                is SourceSearchException -> error.retryable
                is IOException -> true
                else -> message.contains("超时") || Regex("HTTP (429|5[0-9]{2})").containsMatchIn(message)
            }
            return TvSearchFailure(source, reason, retryable, (error as? TvSourceException)?.diagnostic)
        }
    }
}
