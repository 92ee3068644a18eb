package cn.belnevex.suibo.vod

data class HistoryEntry(val state: PlaybackState)
