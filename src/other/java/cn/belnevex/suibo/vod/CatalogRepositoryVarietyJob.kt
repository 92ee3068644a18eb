/*
 * Fetches and parses one variety listing while holding a permit from the shared semaphore, which
 * limits how many such requests run at once. Cancellation is rethrown so the generic catch cannot
 * swallow it; any other exception yields an empty list and a message naming the source, label and
 * error.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class CatalogRepositoryVarietyJob(
  private val requestGate: Semaphore,
  private val repository: CatalogRepository,
  private val url: String,
  private val globalDeadline: Long,
  private val source: MediaSource,
  private val label: String,
) {
  suspend operator fun invoke(scope: CoroutineScope): Pair<List<VideoItem>, String?> =
    requestGate.withPermit {
      try {
        repository.parseVariety(repository.sourceFetch(url, deadline = globalDeadline, allowRetry = true), source) to null
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        emptyList<VideoItem>() to "${source.name}: $label ${error.message ?: "请求失败"}"
      }
    }
}
