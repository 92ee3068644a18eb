/*
 * Streams search progress for a term across sources in the repository's order. A blank term or no
 * sources sends one empty result with zero done, then stops; otherwise fanOut pairs the per-source
 * search with the merge step.
 */
package cn.belnevex.suibo.vod

import kotlinx.coroutines.channels.ProducerScope

internal class CatalogRepositorySearchUpdates(
  private val query: String,
  private val repository: CatalogRepository,
  private val sources: List<MediaSource>,
) {
  suspend operator fun invoke(scope: ProducerScope<FeedProgress>) {
    val term = query.trim()
    val ordered = repository.orderedSources(sources)
    // Nothing to search: report an empty result once and stop.
    if (term.isEmpty() || ordered.isEmpty()) {
      scope.send(FeedProgress(FeedResult(emptyList()), 0, ordered.size))
      return
    }
    repository.fanOut(scope, ordered, CatalogRepositorySearchUpdatesSource(repository, term)::invoke, CatalogRepositorySearchUpdatesMerge(scope, repository, term)::invoke)
  }
}
