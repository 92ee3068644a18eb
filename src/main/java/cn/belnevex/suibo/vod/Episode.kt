package cn.belnevex.suibo.vod

data class Episode(val name: String, val url: String)
