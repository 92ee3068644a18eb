/*
 * Returns the history entries held by the activity's store.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.HistoryEntry

internal fun TvMainActivity.loadHistory(): List<HistoryEntry> = store.history()
