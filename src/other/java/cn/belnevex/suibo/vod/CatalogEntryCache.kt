/*
 * Access-ordered map that evicts its least recently used entry once it holds over 30.
 */
package cn.belnevex.suibo.vod

internal class CatalogEntryCache : LinkedHashMap<String, CatalogRepository.Entry>(32, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, CatalogRepository.Entry>?
    ): Boolean = size > 30
}
