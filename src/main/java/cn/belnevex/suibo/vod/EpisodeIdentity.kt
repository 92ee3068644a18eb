package cn.belnevex.suibo.vod

/**
 * Matches one episode across sources that name it differently: "第01集", "01", "EP1" and "1" all
 * give the key "1". Names without an episode number are compared by their title key.
 */
object EpisodeIdentity {
    private val numbered = listOf(Regex("第\\s*0*(\\d+)\\s*[集话回期]"), Regex("^(?:ep|e)?\\s*0*(\\d+)$", RegexOption.IGNORE_CASE))

    fun key(name: String): String {
        val trimmed = name.trim()
        return numbered.firstNotNullOfOrNull { it.find(trimmed)?.groupValues?.get(1) } ?: ProgrammeIdentity.titleKey(trimmed)
    }

    fun matchIndex(episodes: List<Episode>, name: String): Int = key(name).let { wanted -> episodes.indexOfFirst { key(it.name) == wanted } }
}
