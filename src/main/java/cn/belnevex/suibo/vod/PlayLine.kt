package cn.belnevex.suibo.vod

/**
 * One play line of a source (vod_play_from) with its episodes in order.
 */
data class PlayLine(val name: String, val episodes: List<Episode>)
