package cn.belnevex.suibo.vod

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CatalogRepository's rules: play lines, the list filter, retries, source order; MediaStore's history. */
@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val source = MediaSource("a", "甲", "https://a.example/api/")

    @Test
    fun linesSplitOnDollarsAndHashesAndWhatCannotPlayIsDropped() {
        val lines = CatalogRepository(context) { _, _, _, _ -> "" }.parseLines(
            "甲\$\$\$乙\$\$\$丙\$\$\$",
            "第1集\$https://m/1.m3u8#第2集\$https://m/2.m3u8\$\$\$https://m/film.m3u8\$\$\$第1集\$ftp://m/1\$\$\$片\$https://m/x.m3u8",
            "星河往事",
        )
        assertEquals(
            listOf(
                PlayLine("甲", listOf(Episode("第1集", "https://m/1.m3u8"), Episode("第2集", "https://m/2.m3u8"))),
                PlayLine("乙", listOf(Episode("星河往事", "https://m/film.m3u8"))),
                PlayLine("线路4", listOf(Episode("片", "https://m/x.m3u8"))),
            ),
            lines,
        )
    }

    @Test
    fun theListKeepsRowsHoldingTheTermAndLeavesOutAdultRowsAndBlankIds() {
        val body = """{"list":[{"vod_id":"1","vod_name":"山海行","type_name":"国产剧","vod_year":"2024"},
            {"vod_id":"2","vod_name":"山海行 幕后","type_name":"福利"},{"vod_id":"3","vod_name":"山海行","vod_class":"伦理"},
            {"vod_id":" ","vod_name":"山海行"},{"vod_id":"4","vod_name":"别的片"}]}"""
        val items = CatalogRepository(context) { _, _, _, _ -> "" }.parseList(body, source, "山海 行")
        assertEquals(listOf("a/1"), items.map { it.key })
        assertEquals("2024", items.single().year)
    }

    @Test
    fun aFetchIsRetriedOnceAfterAnIoFailureAndAnOversizedReplyIsRefused() {
        var calls = 0
        val flaky = CatalogRepository(context) { _, _, _, _ -> if (calls++ == 0) throw IOException("reset") else """{"list":[]}""" }
        assertEquals("""{"list":[]}""", flaky.sourceFetch("https://a.example/", CatalogRepository.deadline(), true))
        calls = 0
        assertThrows(IOException::class.java) { flaky.sourceFetch("https://a.example/", CatalogRepository.deadline(), false) }
        assertThrows(SourceSearchException::class.java) {
            CatalogRepository(context) { _, _, _, _ -> "x".repeat(100) }.sourceFetch("https://a.example/", CatalogRepository.deadline(), false, maxTextBytes = 99)
        }
    }

    @Test
    fun enabledSourcesComeFirstThenTheFasterOnAverage() {
        val repository = CatalogRepository(context) { _, _, _, _ -> "" }
        val slow = MediaSource("s", "慢", "https://slow.order.example/")
        val fast = MediaSource("f", "快", "https://fast.order.example/")
        val off = MediaSource("o", "关", "https://off.order.example/", enabled = false)
        repository.recordSuccess(slow, 900_000_000L)
        repository.recordSuccess(fast, 100_000_000L)
        repository.recordSuccess(off, 1L)
        assertEquals(listOf(fast, slow, off), repository.prioritizedSources(listOf(off, slow, fast)))
        repository.recordFailure(fast)
        assertEquals(listOf(slow, fast, off), repository.prioritizedSources(listOf(off, slow, fast)))
    }

    @Test
    fun historyKeepsOneEntryPerProgrammeNewestFirst() {
        val store = MediaStore(context)
        fun state(title: String, source: String, position: Long) =
            PlaybackState(VideoDetail(VideoItem("1", title, source, source, "https://$source.example/"), listOf(PlayLine("线", listOf(Episode("第1集", "https://m/1"))))), 0, 0, position)
        store.recordHistory(state("山海行", "a", 1_000))
        store.recordHistory(state("星河往事", "a", 2_000))
        store.recordHistory(state("山 海 行", "b", 3_000))
        assertEquals(listOf("b/1" to 3_000L, "a/1" to 2_000L), store.history().map { it.state.detail.item.key to it.state.positionMs })
        store.removeHistories(setOf("b/1"))
        assertEquals(listOf("星河往事"), store.history().map { it.state.detail.item.title })
    }
}
