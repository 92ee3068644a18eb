/*
 * Builds a cached recommendation feed for one of four kinds. The kind is lowercased; an unknown
 * kind returns an empty feed with one message, and a known kind maps to a query fragment whose
 * fetched pages fill the list.
 */
package cn.belnevex.suibo.vod

internal class CatalogRepositoryRecommend(
  private val kind: String,
  private val repository: CatalogRepository,
) {
  suspend operator fun invoke(): FeedResult {
    val normalizedKind =
      kind.lowercase()
    val kindSet = setOf("tv", "movie", "new", "tv-new")

    if (!kindSet.contains(normalizedKind)) {
      return FeedResult(
        emptyList(),
        listOf("不支持的推荐类型"),
      )
    }
    // Cached per recommend kind.
    val tabKey = "r|$normalizedKind"
    return repository.cached(tabKey) {
      buildList {
        // For example "TV-New" becomes "tv-new" and queries "latest&t=1".
        val kindQuery =
          when (normalizedKind) {
            "new" -> "latest"
            "tv-new" -> "latest&t=1"
            "tv" -> "t=1"
            "movie" -> "t=6"
            else -> normalizedKind
          }
        repository.fetchCatalogPages(
          repository.query(kindQuery, 8),
          0,
          6,
          repository.deadline(28_000L),
        ) { sourceItems -> addAll(sourceItems) }
      }
    }
  }
}
