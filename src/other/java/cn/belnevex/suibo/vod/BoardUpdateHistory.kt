/*
 * Stamps each item with the time its update label last changed. It keeps the label, the change
 * time and the last-seen time for each key in one JSON object in shared preferences, which is
 * rewritten on every observe call.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Remembers each item's update label and when it last changed; entries unseen for 90 days are dropped.
class BoardUpdateHistory(context: Context) {
    private val prefs = context.getSharedPreferences("board-updates", Context.MODE_PRIVATE)

    @Synchronized
    fun observe(items: List<VideoItem>, now: Long = System.currentTimeMillis()): List<VideoItem> {
        // Missing or unparsable stored JSON restarts from an empty history.
        val history = runCatching { JSONObject(prefs.getString("entries", "{}")!!) }.getOrDefault(JSONObject())
        val observed = items.map { item ->
            val old = history.optJSONObject(item.key)
            // Remarks that don't match the regex give an empty label, which never counts as a
            // change.
            val label = item.remarks.trim().takeIf { it.contains(Regex("集|期|更新|\\d{8}")) }.orEmpty()
            val previous = old?.optString("label").orEmpty()
            val changedAt = when {
                // A change needs both labels to be non-empty and different. A first sighting gets
                // 0, and otherwise the earlier time is kept.
                previous.isNotEmpty() && label.isNotEmpty() && previous != label -> now
                old != null -> old.optLong("at")
                else -> 0L
            }
            history.put(
                item.key, JSONObject().put("label", label).put("at", changedAt).put("seen", now)
            )
            item.copy(observedUpdateAt = changedAt)
        }
        // Keys are copied to a list before removal, and pruning goes by the seen time, not the
        // change time.
        history.keys().asSequence().toList().filter {
            now - history.getJSONObject(it).optLong("seen") > 90L * 86_400_000L
        }.forEach(history::remove)
        prefs.edit().putString("entries", history.toString()).apply()
        return observed
    }
}
