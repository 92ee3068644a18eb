/*
 * A programme paired with the play lines fetched for it.
 */
package cn.belnevex.suibo.vod

data class VideoDetail(val item: VideoItem, val lines: List<PlayLine>)
