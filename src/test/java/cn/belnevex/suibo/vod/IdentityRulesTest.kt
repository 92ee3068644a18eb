/*
 * Checks the pure matching rules on the plain JVM, without Robolectric. Programme identity ignores
 * spacing, punctuation and full width and requires years to agree only when both are set; grouping
 * keeps first-seen order; episode names reduce to a shared key; platforms come from the stream
 * host.
 */
package cn.belnevex.suibo.vod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ProgrammeIdentity, EpisodeIdentity and CatalogRules.officialPlatform. */
class IdentityRulesTest {
    /**
     * The id joins title, year and source, so items with equal titles still differ as objects.
     */
    private fun item(title: String, year: String = "", source: String = "a") = VideoItem(title + year + source, title, source, source, "https://$source.example/", year = year)

    @Test
    fun titlesThatDifferOnlyInSpacingPunctuationOrWidthAreOneProgramme() {
        assertTrue(ProgrammeIdentity.same(item("山海行"), item("山 海·行！", source = "b")))
        assertTrue(ProgrammeIdentity.same(item("ＡＢＣ２"), item("abc 2", source = "b")))
        // A longer title is a different programme, not a prefix match.
        assertFalse(ProgrammeIdentity.same(item("山海行"), item("山海行动", source = "b")))
    }

    @Test
    fun yearsMustAgreeUnlessOneIsBlank() {
        assertTrue(ProgrammeIdentity.same(item("星河往事", "2021"), item("星河往事", "2021", "b")))
        assertFalse(ProgrammeIdentity.same(item("星河往事", "2021"), item("星河往事", "1998", "b")))
        assertTrue(ProgrammeIdentity.same(item("星河往事", "2021"), item("星河往事", "", "b")))
    }

    @Test
    fun groupsKeepTheOrderInWhichProgrammesWereFirstSeen() {
        val items = listOf(item("星河往事", "2021"), item("山海行"), item("星河往事", "2021", "b"), item("星河往事", "1998", "c"))
        // items[2] joins items[0] on the same year, while items[3]'s 1998 starts its own group
        // after 山海行.
        assertEquals(listOf(listOf(items[0], items[2]), listOf(items[1]), listOf(items[3])), ProgrammeIdentity.groups(items))
    }

    @Test
    fun episodesMatchAcrossNamingsAndAMissingOneIsMinusOne() {
        // All six spellings reduce to the key "1".
        assertEquals(setOf("1"), listOf("第01集", "01", "EP1", "ep 1", "1", "第1话").map(EpisodeIdentity::key).toSet())
        val episodes = listOf(Episode("第01集", "https://m/1"), Episode("第02集", "https://m/2"), Episode("正片", "https://m/3"))
        assertEquals(1, EpisodeIdentity.matchIndex(episodes, "EP2"))
        // A name without a number is matched by the name itself.
        assertEquals(2, EpisodeIdentity.matchIndex(episodes, "正片"))
        // No episode carries number 3, so the result is -1.
        assertEquals(-1, EpisodeIdentity.matchIndex(episodes, "EP3"))
    }

    @Test
    fun theOfficialPlatformComesFromTheStreamsHost() {
        assertEquals("爱奇艺", CatalogRules.officialPlatform("https://vip.iqiyi.com/v/1.m3u8"))
        assertEquals("腾讯视频", CatalogRules.officialPlatform("https://v.qq.com/x/1.m3u8"))
        // The host must actually be on qq.com, so a name merely ending in qq gives an empty
        // string.
        assertEquals("", CatalogRules.officialPlatform("https://notqq.com/1.m3u8"))
        assertEquals("", CatalogRules.officialPlatform("not a url"))
    }
}
