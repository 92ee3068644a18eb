/*
 * Keeps recent search keywords as a JSON array string in private SharedPreferences. recordSearch
 * reads the current list through searches() and writes the updated list back.
 */
package cn.belnevex.suibo.tv

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

internal class TvPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tv-preferences", Context.MODE_PRIVATE)
    /**
     * A missing or malformed value yields an empty list.
     */
    fun searches(): List<String> = runCatching { val array = JSONArray(prefs.getString("searches", "[]")); List(array.length(), array::getString) }.getOrDefault(emptyList())
    /**
     * Input is trimmed and cut to 60 characters. The new keyword goes first and duplicates are
     * dropped, so a repeat moves to the front; only 8 are kept.
     */
    fun recordSearch(value: String) { val keyword = value.trim().take(60); if (keyword.isEmpty()) return; prefs.edit().putString("searches", JSONArray((listOf(keyword) + searches()).distinct().take(8)).toString()).apply() }
    fun clearSearches() = prefs.edit().remove("searches").apply()
}
