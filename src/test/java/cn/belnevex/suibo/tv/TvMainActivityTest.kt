/*
 * Drives TvMainActivity through TvHost against the stub server, checking search grouping, failure
 * and retry messages, details paging, diagnostics, settings, Back handling, voice input and
 * posters. Each test first subscribes the app to the stub's sources, then launches a fresh host.
 * The helpers type, press keys and then wait on the status text, so a test that never reaches the
 * expected state fails with TvHost.until's dump of the screen. Assertions read the activity's
 * fields (status, groups, panel, searchInput) as well as the rendered screen text.
 */
package cn.belnevex.suibo.tv

import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import cn.belnevex.suibo.vod.MediaSource
import cn.belnevex.suibo.vod.MediaStore
import cn.belnevex.suibo.vod.PlaybackState
import cn.belnevex.suibo.vod.ProgrammeIdentity
import cn.belnevex.suibo.vod.VideoDetail
import cn.belnevex.suibo.vod.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The search, details, diagnostics, Back and voice jobs, from TvMainActivity against stubs/. */
@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    /**
     * Set by launch; every test must call launch before touching main.
     */
    private lateinit var host: TvHost
    /**
     * Valid only while TvMainActivity is on top of the host's stack; after a player starts, this
     * cast would fail.
     */
    private val main get() = host.activity as TvMainActivity

    /**
     * Runs before each test so the sources exist before the activity starts; TvStub.start is lazy,
     * so the server starts at most once per JVM.
     */
    @Before
    fun subscribe() {
        TvStub.subscribe()
    }

    /**
     * A new TvHost builds and sets up TvMainActivity; the first run lets its initial posts and
     * layout settle.
     */
    private fun launch() = TvHost().also { host = it; it.run() }

    /**
     * Typing goes to the focused field or else the first EditText on screen, and Enter submits it.
     */
    private fun search(text: String) {
        host.type(text)
        host.key(KeyEvent.KEYCODE_ENTER)
        // Every message of a running search ends with "…".
        host.until { !main.status.text.endsWith("…") }
    }

    @Test
    fun startShowsThePromptTheSearchRowAndSettings() {
        launch()
        assertTrue(host.screen().contains("想看什么，搜一下"))
        host.find("搜索")
        host.find("设置")
        assertTrue(main.searchInput.isFocused)
    }

    @Test
    fun searchGroupsOneProgrammeAcrossSourcesExactTitleFirst() {
        launch()
        // Three sources answer for 山海行, and their hits fold into two groups, one per programme
        // title.
        search("山海行")
        assertEquals("找到 2 部", main.status.text)
        // The XML source spells it "山 海 行"; the adult "山海行 幕后" is left out.
        assertEquals(listOf("山海行", "山海行动"), main.groups.map { ProgrammeIdentity.titleKey(it.first().title) })
        assertEquals(setOf("cms-a", "cms-b", "cms-x"), main.groups.first().map { it.sourceId }.toSet())
        assertEquals(View.GONE, main.retrySearch.visibility)
    }

    @Test
    fun nothingFoundWithAFailedSourceOffersRetryAndBlankTextOnlyRefocuses() {
        launch()
        // No source has this title and one source fails, so the result says retry is possible.
        search("无此节目")
        assertEquals("暂无结果，部分片源连接失败，可重试", main.status.text)
        assertEquals(View.VISIBLE, main.retrySearch.visibility)
        host.click("重试")
        // The retried search meets the same failure and settles on the same message.
        host.until { main.status.text == "暂无结果，部分片源连接失败，可重试" }
        // Whitespace-only text starts no search: focus returns to the field and the status stays
        // as it was.
        host.type("   ")
        host.click("搜索")
        assertTrue(main.searchInput.isFocused)
        assertEquals("暂无结果，部分片源连接失败，可重试", main.status.text)
    }

    @Test
    fun aSearchStoppedByACardClickOffersRetry() {
        // A source that takes the connection and never answers keeps the search running.
        java.net.ServerSocket(0).use { silent ->
            val store = MediaStore(RuntimeEnvironment.getApplication())
            // ServerSocket(0) takes a free port whose backlog accepts the connection but never
            // writes, so this source's request hangs.
            store.setSources(store.sources() + MediaSource("slow", "慢片源", "https://localhost:${silent.localPort}/api.php/provide/vod/"))
            launch()
            host.type("山海行")
            host.key(KeyEvent.KEYCODE_ENTER)
            // Two groups arrive from the answering sources while the slow one still blocks the
            // search.
            host.until { main.groups.size == 2 }
            // Opening a card stops the running search, and Back then closes the details panel.
            host.click("山海行")
            host.key(KeyEvent.KEYCODE_BACK)
            // The stopped search ends once its blocked request gives up.
            host.until { main.status.text == "搜索已中断，可重试" }
            assertEquals(View.VISIBLE, main.retrySearch.visibility)
        }
    }

    @Test
    fun aRecentSearchChipSearchesAgain() {
        launch()
        search("长夜")
        // Back clears the results, and the home view shows the recent-search chips instead.
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.screen().contains("最近搜索"))
        host.click("长夜")
        host.until { main.status.text == "找到 1 部" }
        assertEquals("长夜", main.searchInput.text.toString())
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    fun continueWatchingCardsFitANarrowScreen() {
        // Four history entries fill the continue-watching grid on a 640×360 dp screen.
        val store = MediaStore(RuntimeEnvironment.getApplication())
        listOf("山海行", "星河往事", "长夜电台", "坏档案").forEach { title ->
            store.recordHistory(PlaybackState(VideoDetail(VideoItem(title, title, "cms-a", "甲片源", "https://cms-a.example/"), emptyList()), 0, 0))
        }
        launch()
        val grid = host.views().filterIsInstance<GridLayout>().single()
        assertEquals(4, grid.childCount)
        // Every card's right edge must fit within the grid's width, so none is clipped.
        assertTrue((0 until grid.childCount).all { grid.getChildAt(it).right <= grid.width })
    }

    @Test
    fun detailsListTheLongestLineFortyToAPage() {
        launch()
        search("长夜电台")
        host.click("长夜电台")
        // The body starts with one child while loading; more than one means the details arrived.
        host.until { main.panel?.body?.childCount?.let { it > 1 } == true }
        val body = main.panel!!.body
        // 立即播放, episodes 1 to 40, 下一页.
        assertEquals(42, body.childCount)
        // The last page holds seven children, with 立即播放 first and 上一页 closing its text views.
        host.click("下一页")
        assertEquals(listOf("立即播放", "上一页"), listOf(0, 6).map { host.views(body).filterIsInstance<android.widget.TextView>()[it].text.toString() })
        assertEquals(7, body.childCount)
    }

    @Test
    fun detailsThatNoSourceCanGiveOfferRetry() {
        launch()
        search("坏档案")
        host.click("坏档案")
        // Every source fails this detail request, so the retry button comes back after the retry
        // too.
        host.until { host.screen().contains("加载失败，重试") }
        host.click("加载失败，重试")
        host.until { host.screen().contains("加载失败，重试") }
    }

    @Test
    fun diagnosticsListEverySourceCopyAndSearchAgain() {
        launch()
        search("山海行")
        host.click("设置")
        host.click("片源诊断")
        // The busy source's row carries its failure reason, and a working one reads 可用.
        assertTrue(host.find("忙碌片源").text.contains("片源繁忙"))
        assertTrue(host.find("甲片源").text.startsWith("甲片源 · 可用"))
        host.click("复制诊断")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied report starts with the app name and version on its own line.
        assertTrue(report.startsWith("随播 TV 0.1.4\n"))
        assertTrue(report.contains("丙片源 · 可用"))
        host.click("重新搜索")
        // 重新搜索 closes the panel at once, then reruns the last query.
        assertNull(main.panel)
        host.until { main.status.text == "找到 2 部" }
    }

    @Test
    fun backClosesThePanelThenClearsTheSearchThenLeavesAndDpadMovesInsideThePanel() {
        launch()
        search("山海行")
        host.click("设置")
        // Focus is recorded before the key press to prove that D-pad down moved it inside the
        // panel.
        val first = main.currentFocus
        host.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(main.currentFocus !== first && main.panel!!.container.findFocus() != null)
        // Each Back press undoes one layer: the panel, then the search, then the activity
        // finishes.
        host.key(KeyEvent.KEYCODE_BACK)
        assertNull(main.panel)
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.screen().contains("想看什么，搜一下"))
        assertEquals("", main.searchInput.text.toString())
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aVoiceResultFillsTheFieldAndSearches() {
        // Must precede launch, because the activity offers 语音 only when a recogniser is
        // registered.
        TvHost.installRecogniser()
        launch()
        host.speak("长夜电台")
        assertEquals("长夜电台", main.searchInput.text.toString())
        host.until { main.status.text == "找到 1 部" }
    }

    @Test
    fun cardsShowTheirPosters() {
        launch()
        search("山海行")
        // Poster images are told apart from other ImageViews by their CENTER_CROP scale type.
        val posters = { host.views().filterIsInstance<ImageView>().filter { it.scaleType == ImageView.ScaleType.CENTER_CROP } }
        assertEquals(2, posters().size)
        host.until { posters().all { it.drawable != null } }
        // The view's tag holds the poster URL, which the stub builds from source id and item id.
        assertEquals("https://img.example/poster/${main.groups.first().first().sourceId}-${main.groups.first().first().id}.png", posters().first().tag)
    }

    @Test
    fun settingsFlipAutoplayToggleASourceAndClearRecentSearches() {
        launch()
        search("无此节目")
        host.click("设置")
        // The autoplay flag is written to MediaStore, where a fresh store instance reads it back.
        host.click("自动连播：开启")
        host.find("自动连播：关闭")
        assertFalse(MediaStore(main).autoplayNext)
        host.click("片源")
        // Turning the busy source off removes the one failing source from later searches.
        host.click("忙碌片源：开启")
        host.find("忙碌片源：关闭")
        host.key(KeyEvent.KEYCODE_BACK)
        // Without the busy source nothing has failed.
        host.click("搜索")
        host.until { main.status.text == "暂未找到，试试其他关键词" }
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.screen().contains("最近搜索"))
        host.click("设置")
        host.click("清空搜索记录")
        assertFalse(host.screen().contains("最近搜索"))
    }
}
