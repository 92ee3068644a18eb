/*
 * Tracks a search spread over several sources: results, completed and total counts, per-source
 * failures and retry/done flags, and turns them into the user-facing status line.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.VideoItem

data class TvSearchState(
    val items: List<VideoItem> = emptyList(),
    val completed: Int = 0,
    val total: Int = 0,
    val failures: List<TvSearchFailure> = emptyList(),
    val retrying: Boolean = false,
    val done: Boolean = false,
) {
    val canRetry get() = done && items.isEmpty() && failures.isNotEmpty()

    fun message(groups: Int) = when {
        total == 0 -> "未开启片源，请到设置中开启"
        !done && retrying -> "连接较慢，正在重试…"
        !done -> if (groups == 0) "搜索中…" else "找到 $groups 部 · 搜索中…"
        groups > 0 -> "找到 $groups 部"
        // The busy message is shown only when every source failed and every failure reason was the
        // busy one; any other reason falls through to the general failure message.
        failures.size == total && failures.all { it.reason == "片源繁忙" } -> "片源繁忙，请稍后重试"
        failures.size == total -> "片源请求失败，请查看片源诊断或重试"
        failures.isNotEmpty() -> "暂无结果，部分片源连接失败，可重试"
        else -> "暂未找到，试试其他关键词"
    }
}
