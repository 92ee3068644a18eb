package cn.belnevex.suibo.vod

import java.text.Normalizer

/**
 * Tells when items from different sources are one programme: their titles agree once width, case,
 * spacing and punctuation are set aside, and their years agree or one of them is blank.
 */
object ProgrammeIdentity {
    /**
     * NFKC folds full-width letters and digits, so "ＡＢＣ ２" and "abc2" give the same key.
     */
    fun titleKey(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase().replace(Regex("[\\s\\p{P}\\p{S}]+"), "")

    fun same(a: VideoItem, b: VideoItem): Boolean =
        titleKey(a.title) == titleKey(b.title) && (a.year.isBlank() || b.year.isBlank() || a.year.trim() == b.year.trim())

    /**
     * Each item joins the first group whose first item is the same programme; groups keep the
     * order in which their first items were seen.
     */
    fun groups(items: List<VideoItem>): List<List<VideoItem>> {
        val groups = mutableListOf<MutableList<VideoItem>>()
        items.forEach { item -> groups.firstOrNull { same(it.first(), item) }?.add(item) ?: groups.add(mutableListOf(item)) }
        return groups
    }

    /**
     * The title that other sources are searched with for this programme.
     */
    fun playbackTitle(item: VideoItem): String = item.title.trim()
}
