package cn.belnevex.suibo.vod

import java.net.URI

/**
 * One media response: contentLength is the whole resource's size, 0 when unknown.
 */
class StreamProbeResponse(
    val code: Int,
    val contentType: String,
    val body: ByteArray,
    val redirects: Int,
    val uri: URI,
    val contentLength: Long,
)
