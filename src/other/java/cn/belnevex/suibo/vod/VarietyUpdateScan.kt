/*
 * Scans one media source for variety items in a region. It chooses up to three matching categories
 * from the repository's cached category list and adds two keyword searches. It runs all these
 * fetches concurrently through a shared two-permit semaphore, then returns the collected items
 * together with readable failure messages.
 */
package cn.belnevex.suibo.vod

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

class VarietyUpdateScan(
    private val region: String,
    private val repository: CatalogRepository,
) {
    suspend operator fun invoke(
        source: MediaSource,
        deadline: Long,
    ): Pair<List<VideoItem>, List<String>> {
        // Any region value other than "domestic" falls through to the overseas category pattern.
        val regionPattern = if (region == "domestic") {
            Regex("大陆综艺|内地综艺|港台综艺|香港综艺|台湾综艺")
        } else {
            Regex("日韩综艺|欧美综艺|日本综艺|韩国综艺")
        }
        val categoryResult = repository.cachedCategories(source, region, deadline)
        // Mainland categories come first, then at most three categories are scanned
        val classes = categoryResult.classes.filter { regionPattern.containsMatchIn(it.second) }
            .sortedBy { if (Regex("大陆综艺|内地综艺").containsMatchIn(it.second)) 0 else 1 }
            .take(3)
        val items = arrayListOf<VideoItem>()
        val failures = arrayListOf<String>()
        // A failed category lookup is recorded but does not stop the scan; the keyword searches
        // still run, along with any classes that were returned.
        categoryResult.failure?.let {
            failures += "${source.name}: 分类 ${it.message ?: "请求失败"}"
        }
        coroutineScope {
            val gate = Semaphore(2)
            // Each job pairs a label with a URL, and only page 1 of each chosen category is
            // requested; with three matching classes this gives five jobs.
            val jobs = classes.map { "第1页" to CatalogRepository.categoryUrl(source.url, it.first, 1) } +
                    ("关键词心动" to CatalogRepository.buildQuery(source.url, "心动")) +
                    ("关键词恋" to CatalogRepository.buildQuery(source.url, "恋"))
            jobs.map {
                async(Dispatchers.IO) {
                    fetchCategoryJob(
                        gate,
                        repository,
                        it.second,
                        deadline,
                        source,
                        it.first,
                    )
                }
            }.awaitAll().forEach { (records, failure) ->
                items += records
                // Results are merged in job order after all jobs complete; if a job throws,
                // awaitAll rethrows and the whole scan fails instead of adding a message.
                failure?.let(failures::add)
            }
        }
        return items to failures
    }
}
