package cn.belnevex.suibo.vod

import android.content.Context
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The TVBox-style subscription: a single-repository file lists its sites under "sites", a
 * multi-repository file lists repositories under "urls". Only HTTPS Apple CMS sites (type 0, XML,
 * and type 1, JSON) are imported, and they replace the sources of the earlier subscription.
 */
class CmsSubscriptions(context: Context) {
    private val prefs = context.getSharedPreferences("cms-subscriptions", Context.MODE_PRIVATE)
    private val store = MediaStore(context)
    private val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build()

    fun address(): String = prefs.getString("address", "").orEmpty()

    fun count() = store.sources().size

    fun remove() {
        prefs.edit().remove("address").remove("refreshed-at").apply()
        store.setSources(emptyList())
    }

    /**
     * Refreshes the stored address once a day; a failure keeps the sources as they are.
     */
    fun refreshIfDue() {
        val address = address()
        if (address.isNotBlank() && System.currentTimeMillis() - prefs.getLong("refreshed-at", 0L) >= 86_400_000L) runCatching { refresh(address) }
    }

    /**
     * Imports the subscription at address and stores it; returns how many sources it gave. A
     * source kept from before keeps its enabled setting. Throws when nothing could be imported.
     */
    fun refresh(address: String): Int {
        val root = download(address)
        val repositories = root.optJSONArray("urls")
        val sites = if (repositories == null) sites(root) else (0 until repositories.length()).flatMap { index ->
            runCatching { sites(download(repositories.getJSONObject(index).getString("url"))) }.getOrDefault(emptyList())
        }
        val enabled = store.sources().associate { it.url to it.enabled }
        val sources = sites.distinctBy { it.url }.distinctBy { it.id }.map { it.copy(enabled = enabled[it.url] ?: true) }
        if (sources.isEmpty()) throw IOException("订阅中没有 HTTPS 苹果 CMS 片源")
        store.setSources(sources)
        prefs.edit().putString("address", address).putLong("refreshed-at", System.currentTimeMillis()).apply()
        return sources.size
    }

    private fun sites(repository: JSONObject): List<MediaSource> {
        val sites = repository.optJSONArray("sites") ?: return emptyList()
        return (0 until sites.length()).mapNotNull { sites.optJSONObject(it) }
            .filter { it.optInt("type", -1) in 0..1 && isHttps(it.optString("api")) }
            .map { site ->
                val url = site.getString("api").trim()
                MediaSource(site.optString("key").trim().ifBlank { url }, site.optString("name").trim().ifBlank { URI(url).host }, url)
            }
    }

    private fun isHttps(url: String) = CatalogRepository.isHttp(url) && url.trim().startsWith("https:", true)

    private fun download(address: String): JSONObject {
        if (!isHttps(address)) throw IOException("订阅地址不是 HTTPS")
        return client.newCall(Request.Builder().url(address.trim()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("订阅请求失败：HTTP ${response.code}")
            JSONObject(response.body!!.string())
        }
    }
}
