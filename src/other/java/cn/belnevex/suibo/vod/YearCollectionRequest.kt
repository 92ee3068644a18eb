/*
 * Loads one page of a yearly collection. It first validates the year and start offset, then
 * returns the repository's cached result for that pair or fetches and parses the collection URL
 * under the repository deadline. Ordinary exceptions become an empty FeedResult carrying one
 * message.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

class YearCollectionRequest(
    private val year: Int,
    private val start: Int,
    private val repository: CatalogRepository,
) {
    suspend operator fun CoroutineScope.invoke(): FeedResult {
        // Validation sits outside the try, so anything it throws reaches the caller rather than
        // becoming a failure message.
        CatalogRepository.validateYearCollectionRequest(year, start)
        return try {
            // The cache key combines both parameters, such as "year|2020|40", so each page is
            // cached separately.
            repository.cached("year|$year|$start") {
                CatalogRepository.parseYearCollection(
                    CatalogRepository.fetch(
                        CatalogRepository.buildYearCollectionUrl(year, start),
                        CatalogRepository.deadline(),
                        false,
                    ),
                    year,
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the general handler so that coroutine cancellation
            // still propagates.
            throw cancelled
        } catch (error: Exception) {
            FeedResult(emptyList(), listOf("Douban: ${error.message ?: "请求失败"}"))
        }
    }
}
