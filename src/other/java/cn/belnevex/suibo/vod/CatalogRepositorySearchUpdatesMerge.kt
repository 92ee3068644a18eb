/*
 * Sends one progress update with the items from all given parts, sorted by exact-match rank of
 * title against the term, ties newest year first with unparsable years counted as 0, plus all
 * collected messages and the done and total counts.
 */
package cn.belnevex.suibo.vod

import kotlinx.coroutines.channels.ProducerScope

internal class CatalogRepositorySearchUpdatesMerge(
  private val scope: ProducerScope<FeedProgress>,
  private val repository: CatalogRepository,
  private val term: String,
) {
  suspend operator fun invoke(
    parts: List<Pair<List<VideoItem>, List<String>>>,
    done: Int,
    total: Int,
  ) {
    scope.send(
      FeedProgress(
        FeedResult(
          parts.flatMap { it.first }
            .sortedWith(
              compareBy<VideoItem> { repository.exactRank(it.title, term) }
                .thenByDescending { it.year.toIntOrNull() ?: 0 },
            ),
          parts.flatMap { it.second },
        ),
        done,
        total,
      ),
    )
  }
}
