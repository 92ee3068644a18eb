/*
 * Runs one keyword search on a single media source within a clamped time budget and parses the
 * JSON reply into video items. Before parsing, a busy message, a rejecting code or a missing list
 * each throws SourceSearchException, whose flag is true only for the busy case.
 */
package cn.belnevex.suibo.vod

import org.json.JSONObject

internal class CatalogRepositorySearchSource(
  private val budgetMs: Long,
  private val repository: CatalogRepository,
  private val source: MediaSource,
  private val query: String,
  private val connectMs: Int,
) {
  suspend operator fun invoke(): List<VideoItem> {
    // Budget in milliseconds turned into a System.nanoTime() deadline.
    val deadline = System.nanoTime() + budgetMs.coerceIn(1L, 12_000L) * 1_000_000L
    val cleaned = query.trim()
    val playbackQuery = CatalogRepository.playbackQuery(cleaned)
    val body =
      repository.sourceFetch(
        CatalogRepository.buildQuery(source.url, playbackQuery),
        deadline = deadline,
        allowRetry = true,
        connectTimeoutMs = connectMs.coerceIn(1, 6_000),
        timeoutMs = budgetMs.toInt(),
      )
    val root: JSONObject = repository.json(body)
    val code = root.optString("code")
    // The message falls back to "message" when "msg" is blank, and any pattern match, ignoring
    // case, counts as busy.
    val message = root.optString("msg").ifBlank { root.optString("message") }
    val rateLimited =
      Regex(
        "繁忙|稍后|频繁|限流|busy|rate.?limit",
        RegexOption.IGNORE_CASE,
      ).containsMatchIn(message)
    if (rateLimited) throw SourceSearchException("片源繁忙", true)
    if (code.isNotBlank() && code != "1" && code != "200") {
      throw SourceSearchException("片源拒绝搜索", false)
    }
    root.optJSONArray("list") ?: throw SourceSearchException("片源响应格式异常", false)
    return repository.parseList(body, source, cleaned)
  }
}
