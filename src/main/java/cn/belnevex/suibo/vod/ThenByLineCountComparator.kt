/*
 * Breaks ties in the wrapped comparator by putting lines with more episodes first.
 */
package cn.belnevex.suibo.vod

internal class ThenByLineCountComparator(
    private val comparator: Comparator<PlayLine>
) : Comparator<PlayLine> {
    override fun compare(a: PlayLine, b: PlayLine): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: b.episodes.size.compareTo(a.episodes.size)
}
