/*
 * Checks TvSearch's failure classification, its retry pass and its result order, and
 * TvSourceHealth's ordering and degradation, with plain lambdas standing in for sources and the
 * clock. The search helper runs TvSearch with no retry delay over six fake sources and collects
 * every state it emits. The loader's third argument tells whether a call is part of the retry
 * pass, so tests can record which sources were retried.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.MediaSource
import cn.belnevex.suibo.vod.SourceSearchException
import cn.belnevex.suibo.vod.VideoItem
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** TvSearch's failure classification, retry pass and order; TvSourceHealth's order and degradation. */
class TvSearchTest {
    /**
     * Six sources, one for each kind of failure the first test throws, matched by list position.
     */
    private val sources = (1..6).map { MediaSource("s$it", "源$it", "https://s$it.example/") }

    /**
     * retryDelayMs = 0 lets the retry pass run straight away; toList keeps every intermediate
     * state.
     */
    private fun search(load: suspend (String, MediaSource, Boolean) -> List<VideoItem>) =
        runBlocking { TvSearch(load, retryDelayMs = 0).updates("山海行", sources).toList() }

    @Test
    fun failuresAreClassifiedAndOnlyRetryableOnesAreRetriedWhenNothingWasFound() {
        val calls = mutableListOf<String>()
        val errors = listOf(
            IOException("HTTP 429"), SourceSearchException("片源拒绝搜索", false), UnknownHostException("s3.example"),
            IllegalStateException("?"), TvSourceException(TvSourceDiagnostic("https://s5.example", "等待响应头", 503, 9, "片源服务错误", retryable = true)),
            TvSourceFormatException("响应不是有效JSON/XML"),
        )
        val states = search { _, source, retrying ->
            synchronized(calls) { calls += source.id + if (retrying) "+" else "" }
            throw errors[sources.indexOf(source)]
        }
        val done = states.last()
        assertTrue(done.done && done.canRetry)
        // Expected pairs, source by source: 429 means busy; the exception's own message is kept;
        // DNS failure is retryable; an unknown exception and a format error count as bad format; a
        // diagnostic passes on its own reason.
        assertEquals(
            listOf("片源繁忙" to true, "片源拒绝搜索" to false, "域名解析失败" to true, "片源响应格式异常" to false, "片源服务错误" to true, "片源响应格式异常" to false),
            sources.map { source -> done.failures.first { it.source == source }.let { it.reason to it.retryable } },
        )
        // Only the retryable failures are tried again, each exactly once.
        assertEquals(listOf("s1+", "s3+", "s5+"), calls.filter { it.endsWith("+") }.sorted())
        // While retrying, the message tells the user that the connection is slow.
        assertTrue(states.any { it.retrying && it.message(0) == "连接较慢，正在重试…" })
    }

    @Test
    fun nothingIsRetriedOnceASourceFoundSomethingAndExactTitlesComeFirstThenNewerYears() {
        var retried = false
        val states = search { _, source, retrying ->
            retried = retried || retrying
            when (source.id) {
                "s1" -> listOf(VideoItem("1", "山海行动", "s1", "源1", source.url, year = "2025"), VideoItem("2", "山海行", "s1", "源1", source.url, year = "2020"))
                "s2" -> listOf(VideoItem("3", "山海行", "s2", "源2", source.url, year = "2024"))
                else -> throw IOException("HTTP 500")
            }
        }
        // s1 and s2 returned items, so the s3–s6 failures are not retried.
        assertEquals(false, retried)
        // Exact titles come first, the newer 2024 one before 2020, then 山海行动.
        assertEquals(listOf("s2/3", "s1/2", "s1/1"), states.last().items.map { it.key })
        // The number passed to message shows up in the found-count text.
        assertEquals("找到 2 部", states.last().message(2))
    }

    @Test
    fun healthOrdersByBlendedTimeAndDegradesAfterTwoStraightFailuresForTwoMinutes() {
        var now = 1_000L
        // The clock is the local now, so the test can jump two minutes without waiting.
        val health = TvSourceHealth { now }
        val (a, b, c) = sources
        fun record(source: MediaSource, success: Boolean, ms: Long = 0) = health.record(TvSourceHealth.endpoint(source.url), success, ms)
        record(a, true, 1_000)
        record(a, true, 2_000)
        record(b, true, 1_400)
        // a blends to 1300 ms; c, never heard of, counts as 1500 ms.
        assertEquals(listOf(a, b, c), health.order(listOf(c, b, a)))
        record(a, false)
        // One failure after successes leaves a's place unchanged.
        assertEquals(listOf(a, b, c), health.order(listOf(c, b, a)))
        record(a, false)
        // A second straight failure degrades the endpoint; a URL with a query still matches it.
        assertTrue(health.degraded(a.url + "?ac=videolist"))
        // A degraded source sorts last.
        assertEquals(listOf(b, c, a), health.order(listOf(c, b, a)))
        now += 120_000
        // After 120,000 ms the degradation lapses, and a's fast times put it first again.
        assertEquals(listOf(a, b, c), health.order(listOf(c, b, a)))
    }
}
