/*
 * Fetches a 30-item subject list for a feed key from a public search endpoint and parses it into a
 * feed result. Any non-cancellation error becomes an empty feed that carries a message.
 */
package cn.belnevex.suibo.vod

import java.net.URLEncoder
import java.util.concurrent.CancellationException

private suspend fun recommendFeed(normal: String,
                                  repository: CatalogRepository,): FeedResult {
    // For example, "tv-new" gives type tv and sort time, while "new" gives type movie, sort time
    // and its own tag.
    val type = if (normal in setOf("tv", "tv-new")) "tv" else "movie"
    val sort = if (normal in setOf("new", "tv-new")) "time" else "recommend"
    val tag = if (normal == "new") "最新" else "热门"
    val url = "https://movie.douban.com/j/search_subjects?type=$type&tag=" +
            "${URLEncoder.encode(tag, "UTF-8")}&sort=$sort&page_limit=30&page_start=0"
    return try {
        FeedResult(
            repository.parseDouban(
                CatalogRepository.fetch(url, CatalogRepository.deadline(),
                    false), normal))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The exception's message is used when present, otherwise a fixed fallback text.
        FeedResult(
            emptyList(),
            listOf("Douban: ${error.message ?: "请求失败"}")
        )
    }
}
