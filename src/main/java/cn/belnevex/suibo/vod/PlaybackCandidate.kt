package cn.belnevex.suibo.vod

/**
 * A probed stream for the state's episode; url is blank when the indices leave the detail.
 */
data class PlaybackCandidate(val state: PlaybackState, val health: StreamHealth) {
    val url get() = state.detail.lines.getOrNull(state.lineIndex)?.episodes?.getOrNull(state.episodeIndex)?.url.orEmpty()
}
