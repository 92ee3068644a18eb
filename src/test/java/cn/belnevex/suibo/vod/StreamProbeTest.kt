/*
 * Runs StreamProbe.inspect on TvStub's streams through TvSourceRuntime.client's media function,
 * inside runBlocking. A master playlist yields its best variant's size and bitrate; a media
 * playlist or a single segment yields only a throughput; an unreachable or missing stream yields
 * null.
 */
package cn.belnevex.suibo.vod

import cn.belnevex.suibo.tv.TvSourceRuntime
import cn.belnevex.suibo.tv.TvStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StreamProbe through the engine's media client, against the stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class StreamProbeTest {
    private val episode = "https://media.example/hls/cms-a/1001/0/1"

    /**
     * TvStub.start is called on every probe, before the client is used.
     */
    private fun probe(url: String) = runBlocking { TvStub.start(); StreamProbe(client = TvSourceRuntime.client::media).inspect(url) }

    @Test
    fun aMasterGivesItsBestVariantAndTheThroughputOfItsFirstSegment() {
        val health = probe("$episode/master.m3u8")!!
        // The best variant is 1920×1080 at 4,320,000.
        assertEquals(listOf(1080, 1920, 4_320_000), listOf(health.height, health.width, health.bitrate.toInt()))
        assertTrue(health.throughputBps > 0 && health.officialPlatform == "")
    }

    @Test
    fun aMediaPlaylistOrAPlainFileIsSampledWithoutASize() {
        listOf("$episode/360/index.m3u8", "$episode/360/seg2.ts").forEach { url ->
            val health = probe(url)!!
            // Zeros mean no size or bitrate was found, yet the throughput was still sampled.
            assertEquals(listOf(0, 0, 0), listOf(health.height, health.width, health.bitrate.toInt()))
            assertTrue(health.throughputBps > 0)
        }
    }

    @Test
    fun anUnreachableOrMissingStreamGivesNothing() {
        // Unreachable host, missing episode 99, and an absent 720 playlist all give null.
        assertNull(probe("https://down.example/hls/cms-b/88/0/1/master.m3u8"))
        assertNull(probe("https://media.example/hls/cms-a/1001/0/99/master.m3u8"))
        assertNull(probe("$episode/720/index.m3u8"))
    }
}
