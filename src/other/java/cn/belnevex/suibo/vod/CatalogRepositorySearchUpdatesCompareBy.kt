/*
 * Orders video items by the repository's rank of each title against the search term, lower rank
 * first.
 */
package cn.belnevex.suibo.vod

internal class CatalogRepositorySearchUpdatesCompareBy(
  private val repository: CatalogRepository,
  private val term: String,
) : Comparator<VideoItem> {
  override fun compare(o1: VideoItem, o2: VideoItem): Int =
    compareValues(repository.exactRank(o1.title, term), repository.exactRank(o2.title, term))
}
