/*
 * Runs the given work for each media source in its own IO coroutine, with the shared semaphore
 * capping how many run at once. Each outcome is recorded on the repository and stored in the rows
 * slot matching its source index. Partial results are then emitted under the mutex together with a
 * completed count. rows must have at least as many slots as there are sources.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

internal fun CoroutineScope.launchFanOut(
    sources: List<MediaSource>,
    gate: Semaphore,
    end: Long,
    work: suspend (MediaSource, Long) -> Pair<List<VideoItem>, List<String>>,
    repository: CatalogRepository,
    mutex: Mutex,
    rows: Array<Pair<List<VideoItem>, List<String>>?>,
    completed: Ref.IntRef,
    emit: suspend (List<Pair<List<VideoItem>, List<String>>>, Int, Int) -> Unit,
) {
    sources.forEachIndexed { index, source ->
        launch(Dispatchers.IO) {
            // Acquired before the try, so release runs only after a permit was actually taken.
            gate.acquire()
            try {
                val startedAt = System.nanoTime()
                // Each source gets at most 6 seconds (in nanoseconds), never past the overall end.
                val sourceDeadline = minOf(end, startedAt + 6_000_000_000L)
                val row = try {
                    work(source, sourceDeadline).also { result ->
                        if (result.first.isEmpty() && result.second.isNotEmpty()) {
                            repository.recordFailure(source)
                        } else {
                            repository.recordSuccess(source, System.nanoTime() - startedAt)
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancelling the scope is not recorded as a source failure.
                    throw error
                } catch (error: Exception) {
                    repository.recordFailure(source)
                    emptyList<VideoItem>() to listOf("${source.name}: ${error.message ?: "请求失败"}")
                }
                // Serializes the slot write, counter bump and emit, so counts rise one at a time.
                // If the second of three sources finishes first, emit gets one row, 1 and 3.
                mutex.withLock {
                    rows[index] = row
                    completed.element += 1
                    emit(rows.filterNotNull(), completed.element, sources.size)
                }
            } finally {
                gate.release()
            }
        }
    }
}
