package cn.belnevex.suibo.vod

/**
 * Consults year only when the wrapped comparator reports a tie.
 */
internal class CatalogRepositorySearchUpdatesThenByYear(
  private val comparator: Comparator<VideoItem>,
) : Comparator<VideoItem> {
  override fun compare(a: VideoItem, b: VideoItem): Int {
    val exact = comparator.compare(a, b)
    // Ties are broken by newer year first; unparsable years count as 0.
    return if (exact != 0) exact else compareValues(b.year.toIntOrNull() ?: 0, a.year.toIntOrNull() ?: 0)
  }
}
