package cn.belnevex.suibo.vod

/**
 * What a probe measured: the best variant's size and bitrate (0 when unknown), the sampled
 * throughput in bits per second, the probe's time, and the official platform of the URL or "".
 */
data class StreamHealth(
    val height: Int,
    val width: Int,
    val bitrate: Long,
    val throughputBps: Long,
    val elapsedMs: Long,
    val officialPlatform: String,
)
