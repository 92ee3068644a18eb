/*
 * Fetches one video's detail from its source and returns the item updated with the detail's title,
 * content and remarks, plus its parsed play lines. Every check made here fails with
 * IllegalArgumentException.
 */
package cn.belnevex.suibo.vod

internal fun CatalogRepository.fetchDetail(item: VideoItem): VideoDetail {
        require(item.id.isNotBlank() && CatalogRepository.isHttp(item.sourceUrl)) { "无效的视频来源或编号" }
        val response = json(sourceFetch(
            CatalogRepository.buildDetail(item.sourceUrl, item.id),
            CatalogRepository.deadline(),
            false
        )).optJSONArray("list") ?: throw IllegalArgumentException("详情格式无效")
        val detailCandidates = (0 until response.length()).mapNotNull { response.optJSONObject(it) }
            .filter { it.optString("vod_id").trim() == item.id }
        // A missing match and several entries sharing the trimmed id both fail, so a duplicate id
        // is never resolved by picking one.
        val raw = detailCandidates.singleOrNull()
            ?: throw IllegalArgumentException("未找到唯一的视频详情")
        if (adult(raw)) throw IllegalArgumentException("内容不可用")
        // The detail entry supplies the full title; the list title is kept when it is blank.
        val fullTitle = raw.optString("vod_name").trim().ifBlank { item.title }
        val detail = item.copy(
            title = fullTitle,
            content = raw.optString("vod_content"),
            remarks = raw.optString("vod_remarks")
        )
        val lines = parseLines(raw.optString("vod_play_from"), raw.optString("vod_play_url"), fullTitle)
        // A detail with no parsable line is rejected, so callers always receive at least one line.
        if (lines.isEmpty()) throw IllegalArgumentException("视频没有可播放地址")
        return VideoDetail(detail, lines)
}
