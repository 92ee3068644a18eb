/*
 * Scores each video item by heat and recency, keeps the best-scoring item of each programme group,
 * and orders the groups by that best score. parseHeat reads the heat value from JSON.
 */
package cn.belnevex.suibo.vod

import org.json.JSONObject
import kotlin.collections.IndexedValue

object BoardRanking {
    const val PREVIEW_LIMIT = 10

    // Score = 60% heat percentile within the source/type cohort + 40% recency; best item per programme group.
    fun rank(items: List<VideoItem>, now: Long = System.currentTimeMillis()): List<VideoItem> {
        val cohorts = items.groupBy { "${it.sourceId}|${it.typeName}" }
        val scores = items.associateWith { item ->
            val sorted = cohorts.getValue("${item.sourceId}|${item.typeName}")
                .map { it.heat }.filter { it > 0 }.distinct().sorted()
            // Popularity is the item's rank among the cohort's distinct positive heats: with heats
            // [5, 10, 20], heat 10 has index 1, so it scores (1+1)/3 ≈ 0.67. Non-positive heat
            // scores 0.
            val popularity = if (item.heat <= 0) 0.0 else (sorted.indexOf(item.heat) + 1.0) / sorted.size.coerceAtLeast(1)
            val updateAt = item.observedUpdateAt
            // Zero, negative or future update times count as infinitely old, so recency then comes
            // only from freshness; an update seven days old gives 1/(1+1) = 0.5.
            val ageDays = if (updateAt in 1..now) (now - updateAt) / 86_400_000.0 else Double.POSITIVE_INFINITY
            val recency = maxOf(item.freshness.coerceIn(0.0, 1.0), 1.0 / (1.0 + ageDays / 7.0))
            popularity * 0.6 + recency * 0.4
        }
        // Groups with equal scores keep their original order through the index, and within a group
        // the first top-scoring item wins.
        return ProgrammeIdentity.groups(items).withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<List<VideoItem>>> { entry ->
                    entry.value.maxOf { scores[it] ?: 0.0 }
                }.thenBy { it.index }
            )
            .map { entry -> entry.value.maxBy { scores[it] ?: 0.0 } }
    }

    /**
     * The first key whose value parses to a finite positive number is used, and 0 if none does.
     */
    fun parseHeat(value: JSONObject): Double = listOf("vod_hits_week", "vod_hits", "hot", "heat")
        .mapNotNull { value.optString(it).toDoubleOrNull() }.firstOrNull { it.isFinite() && it > 0 } ?: 0.0
}
