/*
 * Checks TvPlaybackPolicy's pure functions: picking the next candidate, labels for quality and
 * source, grouping by height and seek targets, plus PlaybackResolver.rank, which the choice relies
 * on. Every candidate is built by one helper that wraps a one-episode detail and a StreamHealth
 * whose width follows from its height. Nothing here needs Android or the network.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.Episode
import cn.belnevex.suibo.vod.PlayLine
import cn.belnevex.suibo.vod.PlaybackCandidate
import cn.belnevex.suibo.vod.PlaybackResolver
import cn.belnevex.suibo.vod.PlaybackState
import cn.belnevex.suibo.vod.StreamHealth
import cn.belnevex.suibo.vod.VideoDetail
import cn.belnevex.suibo.vod.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Test

/** TvPlaybackPolicy's choice and labels, and the ranking it rests on. */
class TvPlaybackPolicyTest {
    /**
     * The width is derived as height × 16 / 9, e.g. 1080 gives 1920 and 2160 gives 3840;
     * throughput defaults well above bitrate.
     */
    private fun candidate(url: String, height: Int, bitrate: Long = 1_000_000, throughput: Long = 9_000_000, sourceName: String = "甲片源", platform: String = "") =
        PlaybackCandidate(
            PlaybackState(VideoDetail(VideoItem("1", "山海行", "a", sourceName, "https://a.example/"), listOf(PlayLine("线", listOf(Episode("第1集", url))))), 0, 0),
            StreamHealth(height, height * 16 / 9, bitrate, throughput, 50, platform),
        )

    private val hd = candidate("https://m/hd", 1080)
    private val sd = candidate("https://m/sd", 480)
    private val uhd = candidate("https://m/uhd", 2160)

    @Test
    fun chooseSkipsAttemptedStreamsAndPrefersTheChosenHeightThenTheFailedOneThenTheBest() {
        // The last entry repeats hd's URL, so attempted sets and grouping must treat it as the
        // same stream.
        val all = listOf(sd, hd, uhd, candidate("https://m/hd", 1080))
        // With no height preference, the best-ranked stream, uhd, wins.
        assertEquals(uhd, TvPlaybackPolicy.choose(all, emptySet(), null))
        // The chosen height, 1080, beats the failed one, 480.
        assertEquals(hd, TvPlaybackPolicy.choose(all, emptySet(), 1080, 480))
        // With uhd already tried and no chosen height, the failed height picks sd over the better
        // hd.
        assertEquals(sd, TvPlaybackPolicy.choose(all, setOf("https://m/uhd"), null, 480))
        // No stream is 720 high, so the best untried one, hd, is picked.
        assertEquals(hd, TvPlaybackPolicy.choose(all, setOf("https://m/uhd"), 720))
        // Every URL has been tried, including the duplicate hd, so there is nothing left.
        assertEquals(null, TvPlaybackPolicy.choose(all, setOf("https://m/uhd", "https://m/hd", "https://m/sd"), null))
    }

    @Test
    fun streamsTooSlowForTheirBitrateRankLastTheLessStarvedFirst() {
        // Both 2160 streams fall short of their bitrate, even tight at 1,299,999 against
        // 1,000,000, so they rank below the 480 ones.
        val starved = candidate("https://m/starved", 2160, bitrate = 1_000_000, throughput = 500_000)
        val tight = candidate("https://m/tight", 2160, bitrate = 1_000_000, throughput = 1_299_999)
        // A platform-named 480 stream ranks above the plain 480 stream but below the 1080 one.
        val official = candidate("https://m/official", 480, platform = "优酷")
        assertEquals(listOf(hd, official, sd, tight, starved), PlaybackResolver.rank(listOf(starved, sd, tight, official, hd)))
    }

    @Test
    fun qualityAndLineLabels() {
        // 800 high with a known width shows both dimensions, with width 0 it shows 800P, and 0×0
        // shows that quality is still unknown.
        assertEquals(listOf("4K", "1080P", "1920×800", "800P", "清晰度待识别"), listOf(2160 to 3840, 1080 to 1920, 800 to 1920, 800 to 0, 0 to 0).map { TvPlaybackPolicy.quality(it.first, it.second) })
        // A platform name wins; otherwise the dashes are trimmed from the source name and 资源 is
        // added, and a name left blank becomes 播放线路.
        assertEquals("优酷", TvPlaybackPolicy.source(candidate("https://m/1", 720, platform = "优酷")))
        assertEquals("芒果TV资源", TvPlaybackPolicy.source(candidate("https://m/1", 720, sourceName = "-芒果TV-")))
        assertEquals("播放线路", TvPlaybackPolicy.source(candidate("https://m/1", 720, sourceName = " - ")))
        // Groups come out tallest first, and the duplicate hd collapses into a single value.
        assertEquals(listOf(2160, 1080, 480), TvPlaybackPolicy.grouped(listOf(sd, uhd, hd, hd)).map { (height, values) -> assertEquals(1, values.size); height })
    }

    @Test
    fun seekingMovesTenSecondsAStepAndStaysInsideTheStream() {
        // 115,000 + 10,000 is clamped to 119,000, one second short of the 120,000 ms end.
        assertEquals(119_000L, TvPlaybackPolicy.seekTarget(115_000, 120_000, 1))
        assertEquals(95_000L, TvPlaybackPolicy.seekTarget(115_000, 120_000, -2))
        // 5,000 − 10,000 is clamped to 0.
        assertEquals(0L, TvPlaybackPolicy.seekTarget(5_000, 120_000, -1))
    }
}
