/*
 * Drives TvPlayerActivity and its TvPlaybackEngine through TvHost against the stub server:
 * resolving candidates across sources, key handling, the line and episode panels, falling back
 * when a stream fails, and saving and resuming history. The play helper fetches a detail directly
 * and hands it to TvMainActivity.launchPlayer, so a test starts in the player without going
 * through search. Waits poll the engine's fields (active, candidates, state, player.duration)
 * until the asynchronous resolution and loading finish. The getters read the current activity on
 * every call, so they follow the host as it switches between the home screen and the player.
 */
package cn.belnevex.suibo.tv

import android.view.KeyEvent
import cn.belnevex.suibo.vod.MediaStore
import cn.belnevex.suibo.vod.PlaybackState
import cn.belnevex.suibo.vod.VideoItem
import cn.belnevex.suibo.vod.fetchDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Playback and continue watching: TvPlayerActivity and its TvPlaybackEngine against stubs/. */
@RunWith(RobolectricTestRunner::class)
class TvPlayerActivityTest {
    private lateinit var host: TvHost
    /**
     * A new MediaStore on every access, so reads see the latest saved settings and history.
     */
    private val store get() = MediaStore(RuntimeEnvironment.getApplication())
    private val player get() = host.activity as TvPlayerActivity
    private val engine get() = player.engine
    /**
     * The URI of the item the media player has loaded, or null before anything loads.
     */
    private val playing get() = engine.player.currentMediaItem?.localConfiguration?.uri?.toString()

    @Before
    fun subscribe() {
        TvStub.subscribe()
    }

    /** Opens the player on a session saved the way launchPlayer saves it. */
    private fun play(sourceId: String, id: String, episode: Int = 0) {
        // Fails unless the subscription from subscribe added a source with this id.
        val source = store.sources().first { it.id == sourceId }
        val detail = TvSourceRuntime.repository(RuntimeEnvironment.getApplication()).fetchDetail(VideoItem(id, "", source.id, source.name, source.url))
        host = TvHost()
        (host.activity as TvMainActivity).launchPlayer(PlaybackState(detail, episode, 0))
        // A positive duration means the chosen stream has actually loaded, not just been picked.
        host.until { host.activity is TvPlayerActivity && engine.active != null && engine.player.duration > 0 }
    }

    private fun search(text: String) {
        host.type(text)
        host.key(KeyEvent.KEYCODE_ENTER)
        // Waits until the search finishes with results; a search that finds nothing would time out
        // here.
        host.until { (host.activity as TvMainActivity).status.text.startsWith("找到") }
    }

    @Test
    fun playNowResolvesTheEpisodeOnEverySourceAndPlaysTheBest() {
        host = TvHost()
        search("山海行")
        host.click((host.activity as TvMainActivity).groups.first().first().title)
        host.click("立即播放")
        // Waits until all three sources have produced candidates for the episode and one is
        // active.
        host.until { host.activity is TvPlayerActivity && engine.candidates.map { it.state.detail.item.sourceId }.toSet().size == 3 && engine.active != null }
        // 第01集, EP1 and 01 are one episode.
        assertTrue(engine.candidates.all { it.state.episodeIndex == 0 && it.url.endsWith("/1/master.m3u8") })
        assertEquals(engine.active!!.url, playing)
        // The status line reads as source name · quality label.
        assertTrue(player.status.text.matches(Regex("(甲|乙|丙)片源 · (4K|1080P|720P)")))
    }

    @Test
    fun okPausesAndResumesAndLeftRightSeekTenSeconds() {
        play("cms-a", "1001")
        // OK toggles playWhenReady; the third press pauses again so that the position holds still
        // while seeking.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(engine.player.playWhenReady)
        assertTrue(player.status.text.endsWith("已暂停"))
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(engine.player.playWhenReady)
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val start = engine.player.currentPosition
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The tolerance of 100 ms allows for the player's position rounding.
        assertEquals(start + 10_000.0, engine.player.currentPosition.toDouble(), 100.0)
        host.key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Two steps back from start + 10 s go below zero, so the position clamps at 0.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0L, engine.player.currentPosition)
    }

    @Test
    fun theLinePanelGroupsCandidatesByHeightAndSwitchesToTheChosenOne() {
        play("cms-a", "1001")
        host.until { engine.candidates.size == 3 }
        // D-pad up opens the line panel, where each height label is followed by its sources and ▶
        // marks the current one.
        host.key(KeyEvent.KEYCODE_DPAD_UP)
        val labels = host.views(player.panel!!.body).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
        assertEquals(listOf("4K", "丙片源", "1080P", "甲片源", "720P", "乙片源"), labels.map { it.removePrefix("▶ ") })
        // Picking a line switches the engine and the player to that source at once.
        host.click("乙片源")
        assertEquals("cms-b", engine.active!!.state.detail.item.sourceId)
        assertEquals(engine.active!!.url, playing)
        assertEquals("乙片源 · 720P", player.status.text)
    }

    @Test
    fun theEpisodeListStartsAnotherEpisodeAndTheEndStartsTheNextOnlyWithAutoplay() {
        play("cms-a", "1001")
        // D-pad down opens the episode list, where child 3 is the third episode, index 2.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN)
        host.views(player.panel!!.body)[3].performClick()
        host.until { engine.active?.state?.episodeIndex == 2 && engine.player.duration > 0 }
        assertTrue(playing!!.endsWith("/3/master.m3u8"))
        // Autoplay is on by default, so the end of episode 3 starts the episode at index 3.
        engine.seek(engine.player.duration - 1_000)
        host.until { engine.state!!.episodeIndex == 3 }
        // Turning autoplay off only takes effect once episode index 3 has loaded and reaches its
        // end.
        store.autoplayNext = false
        host.until { engine.active?.state?.episodeIndex == 3 && engine.player.duration > 0 }
        engine.seek(engine.player.duration - 1_000)
        host.until { engine.player.playbackState == androidx.media3.common.Player.STATE_ENDED }
        // A further second with no change shows that nothing advanced after the end.
        host.run(1_000)
        assertEquals(3, engine.state!!.episodeIndex)
    }

    @Test
    fun aStreamThatFailsInThePlayerFallsBackToTheNextCandidate() {
        play("cms-b", "91")
        host.until { engine.candidates.size == 3 }
        // 丙片源's line answers the probe but carries nothing playable.
        engine.select(engine.candidates.first { it.state.detail.item.sourceId == "cms-x" })
        host.until { engine.active.let { it != null && it.state.detail.item.sourceId != "cms-x" } && engine.visibleCandidates().size == 2 }
        assertEquals(engine.active!!.url, playing)
    }

    @Test
    fun withNoCandidateLeftTheErrorShowsAndRetrySearchesAgain() {
        host = TvHost()
        search("星河往事")
        // The 1998 film lies only on a line that carries nothing playable.
        host.click("1998 · 修复版")
        host.click("立即播放")
        host.until { host.activity is TvPlayerActivity && player.status.text == "本集暂时无法播放" }
        // 重新搜索 resets the status to 解析中 at once, then fails again because no line plays.
        host.find("重新搜索").performClick()
        assertEquals("解析中", player.status.text)
        host.until { player.status.text == "本集暂时无法播放" }
    }

    @Test
    fun leavingSavesThePositionWhichTheHomeScreenResumesAndHistoryCanBeCleared() {
        // Opens episode index 1 and lets it play for two seconds so that the saved position is
        // above zero.
        play("cms-a", "1001", 1)
        host.run(2_000)
        host.key(KeyEvent.KEYCODE_BACK)
        host.until { host.activity is TvMainActivity && host.screen().contains("继续观看") }
        val saved = store.history().single().state
        assertEquals(1, saved.episodeIndex)
        assertTrue(saved.positionMs >= 1_000)
        // The resume button's label carries the saved position formatted by timeLabel.
        host.click("续播 ${timeLabel(saved.positionMs)}")
        host.until { host.activity is TvPlayerActivity && engine.active != null }
        // The player resumes exactly at the saved episode and position.
        assertEquals(saved.positionMs, engine.state!!.positionMs)
        assertEquals(1, engine.state!!.episodeIndex)
        host.key(KeyEvent.KEYCODE_BACK)
        host.until { host.activity is TvMainActivity }
        host.click("全部查看")
        // History rows start with the title followed by " · ".
        host.click("${store.history().single().state.detail.item.title} · ")
        host.until { host.activity is TvPlayerActivity }
        host.key(KeyEvent.KEYCODE_BACK)
        host.until { host.activity is TvMainActivity }
        host.click("全部查看")
        host.click("清空观看历史")
        // Clearing history asks for confirmation; 取消 leaves the single entry in place.
        host.click("取消")
        assertEquals(1, store.history().size)
        host.click("全部查看")
        host.click("清空观看历史")
        host.click("确认清空")
        assertTrue(store.history().isEmpty())
        // With the history empty, the home screen falls back to the search prompt.
        assertTrue(host.screen().contains("想看什么，搜一下"))
    }
}
