package cn.belnevex.suibo.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import cn.belnevex.suibo.vod.CatalogRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads card posters off the main thread through the media client and keeps the decoded ones in a
 * memory cache of at most 24 MiB. A view shows only the poster it was handed last, and a poster
 * that fails leaves the view empty.
 */
class TvPosters {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun show(view: ImageView, url: String) {
        view.tag = url
        val cached = cache.get(url)
        view.setImageBitmap(cached)
        if (cached != null || !CatalogRepository.isHttp(url)) return
        scope.launch {
            val bitmap = try {
                withContext(Dispatchers.IO) { load(url) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            } ?: return@launch
            cache.put(url, bitmap)
            if (view.tag == url) view.setImageBitmap(bitmap)
        }
    }

    /**
     * Drops the loads still pending; finished posters stay cached.
     */
    fun cancel() = scope.coroutineContext.cancelChildren()

    fun clear() {
        cancel()
        cache.evictAll()
    }

    private fun load(url: String): Bitmap? =
        TvSourceRuntime.client.mediaClient.newCall(Request.Builder().url(url.trim()).header("User-Agent", TV_USER_AGENT).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
        }
}
