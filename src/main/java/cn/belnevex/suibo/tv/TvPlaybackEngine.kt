/*
 * Plays one episode through a single ExoPlayer while a resolver streams candidate sources, and
 * switches to another candidate when the current one errors or stalls. start resets all
 * per-request state and calls discover. discover merges resolver results into a ranked list,
 * schedules chooseNext, and stops resolving 8 seconds after something plays. A player error, or a
 * position frozen for 12 seconds, calls fallback, which keeps the position in resumeAt and picks
 * an untried candidate. The generation and discoveryId tokens make stale coroutines drop their
 * work, and switching mutes listener callbacks caused by the engine's own stop and setMediaItem
 * calls.
 */
package cn.belnevex.suibo.tv

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import cn.belnevex.suibo.vod.MediaStore
import cn.belnevex.suibo.vod.PlaybackCandidate
import cn.belnevex.suibo.vod.PlaybackResolver
import cn.belnevex.suibo.vod.PlaybackState
import cn.belnevex.suibo.vod.StreamProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow

/** Playback runner that resolves candidate streams for an episode and falls
 * back between them on player errors or stalls. */
class TvPlaybackEngine(
    context: Context,
    internal val scope: CoroutineScope,
    private val store: MediaStore,
    internal val resolve: (PlaybackState) -> Flow<List<PlaybackCandidate>> = {
        PlaybackResolver(TvSourceRuntime.repository(context)) { url ->
            // Quick probe first, then a slower, more patient one.
            StreamProbe(client = TvSourceRuntime.client::media).inspect(url)
                ?: StreamProbe(8_000, 18_000L, client = TvSourceRuntime.client::media).inspect(url)
        }
            .candidates(it, TvSourceRuntime.client.health.order(store.sources()))
    },
    internal val changed: () -> Unit,
    private val ended: () -> Unit,
) {
    // Incremented by start and release; coroutines capture it and do nothing once it differs, so
    // results for an earlier request are ignored.
    internal var generation = 0
    // Incremented by every discover, so only the newest resolver pass may update candidates or
    // clear resolving.
    internal var discoveryId = 0
    private var resolverJob: Job? = null
    internal var chooser: Job? = null
    internal var settle: Job? = null
    var state: PlaybackState? = null
        private set
    var active: PlaybackCandidate? = null
        private set
    var resolving = false
        private set
    var error: String? = null
        private set
    var userWantsPlay = true
        private set
    // Position the next play starts from; set by start, fallback, select and seek.
    private var resumeAt = 0L
    // Held true around the engine's own player calls so listeners ignore the state changes and
    // errors those calls produce.
    private var switching = false
    private var lastAdvance = SystemClock.elapsedRealtime()
    private var observed = -1L
    var preferredHeight: Int? = null
        private set
    // Height of the last candidate that failed, passed to the policy for later automatic choices.
    private var failedHeight: Int? = null
    // chooseNext allows only one automatic rediscovery per request; discoverMore resets the count.
    private var automaticRefreshes = 0
    // attempted holds every URL played during this request and feeds the chooser; failed only
    // hides URLs in visibleCandidates.
    private val attempted = mutableSetOf<String>()
    private val failed = mutableSetOf<String>()
    var candidates: List<PlaybackCandidate> = emptyList()
        internal set
    var released: Boolean = false
        private set

    // Buffers 15 to 40 seconds, starts after 1 second (2 after a rebuffer) and targets 32 MiB.
    // With time not prioritized, the byte target can stop loading before 15 seconds are buffered.
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(TvSourceRuntime.client.mediaClient)
                .setUserAgent(TV_USER_AGENT),
        ))
        .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 40_000, 1_000, 2_000).setTargetBufferBytes(32 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false).build())
        .build().apply {
            // The true argument lets the player manage audio focus itself.
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            setHandleAudioBecomingNoisy(true)
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (released || switching) return
                    if (playbackState == Player.STATE_ENDED) {
                        save()
                        ended()
                    }
                    changed()
                }
                // Records the user's play/pause intent; resetting lastAdvance keeps a pause or
                // resume from counting toward the stall timer.
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (switching || released) return; userWantsPlay = playWhenReady; lastAdvance = SystemClock.elapsedRealtime(); changed() }
                override fun onPlayerError(error: PlaybackException) { if (!released && !switching) fallback() }
                override fun onVideoSizeChanged(videoSize: VideoSize) = changed()
                override fun onIsPlayingChanged(isPlaying: Boolean) { if (!released && !switching) changed() }
            })
        }

    // The identity hash keeps session ids distinct if several engines exist at once.
    private val session = MediaSession.Builder(context, player).setId("suibo-tv-${System.identityHashCode(this)}").build()
    private val tick: Job = scope.launch {
        var ticks = 0
        while (isActive) {
            delay(1_000)
            if (released) return@launch
            val now = player.currentPosition
            val clock = SystemClock.elapsedRealtime()
            // Fall back when the position stops advancing for 12 seconds while playback is wanted.
            if (active == null || !userWantsPlay || player.playbackState !in setOf(Player.STATE_BUFFERING, Player.STATE_READY)) {
                // When nothing should be moving, the stall clock is reset so time spent paused or
                // idle never counts.
                lastAdvance = clock; observed = now
            } else if (now != observed) {
                // Example: the position is stuck at 42000 since clock 100000; the tick at clock
                // 112000 calls fallback.
                observed = now; lastAdvance = clock
            } else if (clock - lastAdvance >= 12_000) fallback()
            // Roughly every 10 seconds of the loop, progress is saved if the player is actually
            // playing.
            ticks++
            if (ticks % 10 == 0 && player.isPlaying) save()
        }
    }

    fun start(request: PlaybackState) {
        if (released) return
        // Saves the outgoing episode's progress before state is replaced.
        save()
        generation++
        resolverJob?.cancel(); chooser?.cancel(); settle?.cancel()
        state = request; resumeAt = request.positionMs.coerceAtLeast(0L); userWantsPlay = request.playWhenReady
        active = null; candidates = emptyList(); attempted.clear(); failed.clear(); failedHeight = null
        preferredHeight = null
        automaticRefreshes = 0
        error = null; switching = true; player.stop(); switching = false
        discover()
    }

    // A manual refresh, ignored while one is running, that also re-enables the one automatic retry
    // in chooseNext.
    fun discoverMore() { if (!released && !resolving) { automaticRefreshes = 0; discover() } }

    private fun discover() {
        val current = state ?: return
        // The resolver receives the latest resume position rather than the one from start.
        val request = current.copy(positionMs = resumeAt)
        val refresh = ++discoveryId
        resolverJob?.cancel(); settle?.cancel()
        val token = generation; resolving = true
        error = null; changed()
        resolverJob = scope.launch {
            try {
                // A timeout yields null without throwing, so control goes straight to finally.
                withTimeoutOrNull(35_000) {
                    resolve(request).collect { found ->
                        if (released || token != generation || refresh != discoveryId) return@collect
                        // Example: 10 known plus 5 found, 2 of them duplicate URLs, gives 13
                        // unique; the best 12 by rank are kept.
                        candidates = PlaybackResolver.rank((candidates + found).distinctBy { it.url }).take(12)
                        // The 700 ms delay lets more results arrive before the first pick.
                        if (active == null && chooser?.isActive != true) chooser = scope.launch { delay(700); chooseNext() }
                        if (active != null && settle?.isActive != true) stopDiscoveryAfterGrace(token)
                        changed()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops; any other failure is
                // swallowed and handled like the end of discovery.
                throw e
            } catch (_: Exception) {
            } finally {
                if (!released && token == generation && refresh == discoveryId) {
                    resolving = false
                    // isActive is false when start or a newer discover cancelled this job, so only
                    // a completed or timed-out pass picks immediately.
                    if (isActive && active == null) { chooser?.cancel(); chooseNext() }
                    changed()
                }
            }
        }
    }

    internal fun stopDiscoveryAfterGrace(token: Int) {
        // Once a candidate plays, discovery gets 8 more seconds to add alternatives, then it is
        // cancelled.
        settle = scope.launch { delay(8_000); if (!released && token == generation && active != null) { resolverJob?.cancel(); resolving = false; changed() } }
    }

    internal fun chooseNext() {
        if (released || active != null) return
        // Candidates are chosen using the attempted set and the preferred and failed heights.
        val selected = TvPlaybackPolicy.choose(candidates, attempted, preferredHeight, failedHeight)
        if (selected != null) return play(selected)
        if (!resolving) {
            // Allow one automatic extra discovery pass before giving up.
            if (automaticRefreshes++ < 1 && attempted.isNotEmpty()) {
                // First call: 0 < 1 passes and the count becomes 1; later calls fail. If nothing
                // was ever attempted, no retry is made.
                discover()
                return
            }
            // User-facing message shown once no candidate is left and resolving has finished.
            error = "本集暂时无法播放"
            changed()
        }
    }

    private fun play(candidate: PlaybackCandidate) {
        if (released) return
        // An out-of-range line or episode index returns without playing, leaving active null.
        val episode = candidate.state.detail.lines.getOrNull(candidate.state.lineIndex)?.episodes?.getOrNull(candidate.state.episodeIndex) ?: return
        // Marked attempted before playback so this candidate is not chosen again if it fails.
        active = candidate; attempted += candidate.url; state = candidate.state.copy(positionMs = resumeAt, playWhenReady = userWantsPlay)
        error = null; lastAdvance = SystemClock.elapsedRealtime(); observed = resumeAt
        switching = true
        player.setMediaItem(MediaItem.Builder().setUri(episode.url).setMediaId(episode.name).build(), resumeAt)
        player.prepare(); player.playWhenReady = userWantsPlay
        switching = false
        // Starts the grace timer when a candidate begins playing during discovery.
        if (resolving && settle?.isActive != true) stopDiscoveryAfterGrace(generation)
        changed()
    }

    private fun fallback() {
        val failedCandidate = active ?: return
        // Captures the position before stop so the next candidate resumes at the same point.
        resumeAt = player.currentPosition.coerceAtLeast(0L)
        failedHeight = failedCandidate.health.height
        failed += failedCandidate.url
        state = state?.copy(positionMs = resumeAt, playWhenReady = userWantsPlay)
        active = null
        switching = true
        player.stop(); switching = false
        // Unlike discover, the next candidate is chosen immediately, with no delay.
        chooseNext(); changed()
    }

    // Manual choice: it skips the attempted check, unhides the URL and makes its height preferred
    // for later automatic choices.
    fun select(candidate: PlaybackCandidate) {
        if (released) return
        // With nothing playing, resumeAt already holds the position saved by fallback or start.
        if (active != null) resumeAt = player.currentPosition.coerceAtLeast(0L)
        preferredHeight = candidate.health.height
        failed.remove(candidate.url)
        play(candidate)
    }

    // Failed candidates are hidden except the one now playing.
    fun visibleCandidates() = candidates.filter { it.url !in failed || it.url == active?.url }

    fun toggle() {
        if (released) return
        userWantsPlay = !userWantsPlay
        player.playWhenReady = userWantsPlay
        lastAdvance = SystemClock.elapsedRealtime()
        changed()
    }

    fun seek(position: Long) {
        // Seeks are ignored when nothing is playing or the stream is not seekable.
        if (released || active == null || !player.isCurrentMediaItemSeekable) return
        resumeAt = position.coerceAtLeast(0L); player.seekTo(resumeAt); observed = resumeAt; lastAdvance = SystemClock.elapsedRealtime()
    }

    // While playing, the live position is used; otherwise the stored resume point is.
    fun snapshot(): PlaybackState? = state?.copy(positionMs = if (active != null) player.currentPosition.coerceAtLeast(0L) else resumeAt, playWhenReady = userWantsPlay)

    /** Persist continue-watching/history while keeping the engine alive. */
    fun save() { if (!released && active != null) { val current = snapshot(); if (current != null) { store.recordHistory(current); state = current } } }
    // Returns the final snapshot; later calls return the stored state.
    fun release(): PlaybackState? {
        if (released) return state
        val captured = snapshot(); save(); released = true
        // Bumping generation makes finally blocks and pending jobs skip their updates.
        generation++; resolverJob?.cancel(); chooser?.cancel(); settle?.cancel()
        tick.cancel(); session.release(); player.release(); return captured
    }
}
