package cn.belnevex.suibo.vod

/**
 * Which episode of which line to play, and from where. autoplay marks a resume from history.
 */
data class PlaybackState(
    val detail: VideoDetail,
    val episodeIndex: Int,
    val lineIndex: Int,
    val positionMs: Long = 0,
    val playWhenReady: Boolean = true,
    val autoplay: Boolean = false,
)
