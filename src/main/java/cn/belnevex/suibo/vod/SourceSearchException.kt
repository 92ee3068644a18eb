package cn.belnevex.suibo.vod

class SourceSearchException(message: String, val retryable: Boolean) : Exception(message)
