package cn.belnevex.suibo.vod

/**
 * One programme as one source lists it. key is unique per source item, so the same programme on
 * two sources has two keys.
 */
data class VideoItem(
    val id: String,
    val title: String,
    val sourceId: String,
    val sourceName: String,
    val sourceUrl: String,
    val cover: String = "",
    val year: String = "",
    val remarks: String = "",
    val content: String = "",
) {
    val key get() = "$sourceId/$id"
}
