/*
 * Searches one source for a term before a caller-given deadline, with retry allowed, and pairs the
 * parsed items with an empty list of messages.
 */
package cn.belnevex.suibo.vod

internal class CatalogRepositorySearchUpdatesSource(
  private val repository: CatalogRepository,
  private val term: String,
) {
  suspend operator fun invoke(source: MediaSource, deadline: Long): Pair<List<VideoItem>, List<String>> =
    repository.parseList(repository.sourceFetch(CatalogRepository.buildQuery(source.url, CatalogRepository.playbackQuery(term)), deadline = deadline, allowRetry = true), source, term) to emptyList()
}
