/*
 * Orders play lines so that lines with any episode whose official platform equals the preferred
 * one come first; a blank preference makes all lines equal.
 */
package cn.belnevex.suibo.vod

internal class PreferredEpisodeComparator(
    private val preferred: String
) : Comparator<PlayLine> {
    override fun compare(a: PlayLine, b: PlayLine): Int {
        val bHas = preferred.isNotBlank() && b.episodes.any {
            CatalogRules.officialPlatform(it.url) == preferred
        }
        val aHas = preferred.isNotBlank() && a.episodes.any {
            CatalogRules.officialPlatform(it.url) == preferred
        }
        return bHas.compareTo(aHas)
    }
}
