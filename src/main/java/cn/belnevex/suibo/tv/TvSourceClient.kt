/*
 * Defines a shared browser-style User-Agent string describing an Android TV device, and the client
 * that fetches the sources' replies and the media requests of the probes and the player.
 */
package cn.belnevex.suibo.tv

import android.os.SystemClock
import cn.belnevex.suibo.vod.StreamProbeResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

const val TV_USER_AGENT = "Mozilla/5.0 (Linux; Android 9; TV) AppleWebKit/537.36 Chrome/122.0 Safari/537.36"

class TvSourceClient(
    val health: TvSourceHealth = TvSourceHealth()
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .dns(object : Dns {
            // IPv4 addresses go first. sortedBy is stable, so the system order within each family
            // is kept.
            override fun lookup(hostname: String): List<InetAddress> {
                return Dns.SYSTEM.lookup(hostname)
                    .sortedBy { address -> if (address is Inet4Address) 0 else 1 }
            }
        })
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(false)
        .connectionPool(ConnectionPool(4, 2, TimeUnit.MINUTES))
        .build()

    /**
     * callTimeout 0 disables the overall limit here. media() sets a per-call limit from its
     * deadline.
     */
    val mediaClient: OkHttpClient by lazy {
        client.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .addInterceptor(
                Interceptor { chain ->
                    val request = chain.request()
                    // Sends the origin root as Referer: the path is reduced to "/", and query and
                    // fragment are dropped.
                    val referer = request.url.newBuilder()
                        .encodedPath("/")
                        .query(null)
                        .fragment(null)
                        .build()
                        .toString()
                    chain.proceed(request.newBuilder().header("Referer", referer).build())
                }
            )
            .build()
    }
    private val records = LinkedHashMap<String, TvSourceDiagnostic>()
    private val profiles = LinkedHashMap<String, Boolean>()

    @Synchronized fun diagnostics(): List<TvSourceDiagnostic> = records.values.toList()

    @Synchronized private fun record(value: TvSourceDiagnostic) {
        records[value.endpoint] = value
        // LinkedHashMap keeps insertion order, and re-putting an existing endpoint does not move
        // it. So the entry evicted is the one first inserted, not the one least recently updated.
        while (records.size > 32) records.remove(records.keys.first())
    }

    fun fetch(address: String, end: Long, connectMs: Int, readMs: Int): String {
        val url = address.toHttpUrl()
        val endpoint = TvSourceHealth.endpoint(address)
        require(url.username.isEmpty() && url.password.isEmpty()) { "片源地址不能包含账号密码" }
        val startedAt = SystemClock.elapsedRealtime()
        // Remaining budget in milliseconds, clamped to 1..20000. A deadline 5 s ahead gives 5000,
        // and one already passed gives 1, so the call still runs and fails fast instead of getting
        // a zero (unlimited) timeout.
        val timeout = ((end - System.nanoTime()) / 1_000_000).coerceIn(1, 20_000)
        var stage = "等待连接"
        var route = ""
        // Set to true only after this endpoint answered 403 to site headers.
        val simplified = synchronized(this) { profiles[endpoint] == true }
        val adapter = TvSourceAdapter.forHost(url.host)
        val profile = adapter.name + "/" + if (simplified) "简化请求头" else "站点请求头"
        val request = Request.Builder().url(url)
            .header(
                "Accept",
                "application/json, application/xml, text/xml;q=0.9"
            )
            .header(
                "User-Agent",
                TV_USER_AGENT
            )
        var code = 0
        if (!simplified && adapter.originReferer) {
            // The port is left out only when it is 80 or 443.
            request.header(
                "Referer",
                "${url.scheme}://${url.host}${
                    if (url.port in listOf(80, 443)) "" else ":${url.port}"
                }/"
            )
        }
        // Connect and read timeouts never exceed the overall budget, so no single phase can
        // outlast it.
        val budgetClient = client.newBuilder()
            .callTimeout(timeout, TimeUnit.MILLISECONDS)
            .connectTimeout(minOf(connectMs.toLong(), timeout), TimeUnit.MILLISECONDS)
            .readTimeout(minOf(readMs.toLong(), timeout), TimeUnit.MILLISECONDS)
            .eventListener(object : EventListener() {
                override fun dnsStart(call: okhttp3.Call, domainName: String) { stage = "域名解析" }
                override fun dnsEnd(
                    call: okhttp3.Call,
                    domainName: String,
                    inetAddressList: List<InetAddress>
                ) { stage = "建立连接" }

                override fun connectStart(
                    call: okhttp3.Call,
                    inetSocketAddress: InetSocketAddress,
                    proxy: Proxy
                ) {
                    route = (if (inetSocketAddress.address is Inet6Address) "IPv6" else "IPv4") + "/" +
                        if (proxy.type() == Proxy.Type.DIRECT) "直连" else "系统代理"
                    stage = "建立连接"
                }

                override fun secureConnectStart(call: okhttp3.Call) { stage = "TLS握手" }
                override fun responseHeadersStart(call: okhttp3.Call) { stage = "等待响应头" }
                override fun responseBodyStart(call: okhttp3.Call) { stage = "读取响应" }
            })
            .build()
        var error: Exception? = null
        try {
            val text = budgetClient.newCall(request.build()).execute().use { response ->
                code = response.code
                if (!response.isSuccessful) {
                    // Sites that reject the site headers are asked with simplified headers next time.
                    if (code == 403 && !simplified) {
                        synchronized(this) {
                            profiles[endpoint] = true
                            while (profiles.size > 32) profiles.remove(profiles.keys.first())
                        }
                    }
                    throw IOException("HTTP $code")
                }
                val responseBody = response.body ?: throw IOException("EMPTY_BODY")
                // contentLength() is -1 when unknown, which passes here. The streaming check below
                // still enforces the limit.
                if (responseBody.contentLength() > MAX_BODY) throw IOException("BODY_TOO_LARGE")
                val bytes = ByteArrayOutputStream()
                responseBody.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the buffer never holds more than MAX_BODY
                        // bytes.
                        if (bytes.size() + read > MAX_BODY) throw IOException("BODY_TOO_LARGE")
                        bytes.write(buffer, 0, read)
                    }
                }
                val contentType = responseBody.contentType()
                stage = "解析响应"
                // Uses the charset from Content-Type when present, otherwise UTF-8.
                adapter.normalize(bytes.toString(contentType?.charset(Charsets.UTF_8)?.name() ?: "UTF-8"))
            }
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            health.record(endpoint, true, elapsed)
            record(TvSourceDiagnostic(endpoint, stage, code, elapsed, "可用", "", profile, false, route))
            return text
        } catch (cause: Exception) {
            error = cause
        }
        // Simplified headers were rejected as well, so go back to the site headers.
        if (simplified && code == 403) {
            synchronized(this) { profiles.remove(endpoint) }
        }
        // Order matters. HTTP failures are thrown as IOException("HTTP n"), so the status checks
        // must come before the transport types. BODY_TOO_LARGE must also come before the generic
        // IOException case.
        val message = when {
            error is TvSourceFormatException -> error.message ?: "响应格式异常"
            code == 403 -> "片源拒绝访问"
            code == 429 -> "片源限流"
            code >= 400 -> "片源服务错误"
            error is UnknownHostException -> "域名解析失败"
            error is SSLException -> "证书或TLS连接失败"
            error is InterruptedIOException -> "连接或读取超时"
            error?.message == "BODY_TOO_LARGE" -> "响应超过2MiB"
            error is ConnectException -> "目标地址连接失败"
            error is SocketException && (error.message ?: "").contains("reset", true) -> "连接被重置"
            error is IOException -> "连接中断"
            else -> "响应格式异常"
        }
        val canRetry = when {
            error is TvSourceFormatException -> error.retryable
            // A 403 is retryable only while site headers were in use, because the 403 branch above
            // switches the next attempt to simplified headers. A 403 under simplified headers is
            // final.
            code > 0 && code != 200 -> code == 429 || code >= 500 || code == 403 && !simplified
            error is SSLException -> false
            error is UnknownHostException -> false
            error is IOException -> error.message != "BODY_TOO_LARGE"
            else -> false
        }
        // Lists up to four levels of the cause chain, without repeated class names.
        val diagnostic = TvSourceDiagnostic(
            endpoint,
            stage,
            code,
            SystemClock.elapsedRealtime() - startedAt,
            message,
            generateSequence<Throwable>(error) { it.cause }.take(4).map { it.javaClass.simpleName }
                .distinct().joinToString(" / "),
            profile,
            canRetry,
            route
        )
        health.record(endpoint, false, diagnostic.elapsedMs)
        record(diagnostic)
        throw TvSourceException(diagnostic, error!!)
    }

    suspend fun media(
        uri: URI,
        range: String?,
        redirects: Int,
        end: Long,
        ioMs: Int
    ): StreamProbeResponse {
        val host = uri.host
        // Each hop is checked again here. With the redirects > 3 check, at most three redirects
        // are followed.
        if (uri.scheme !in setOf("http", "https") || uri.userInfo != null || host.isNullOrBlank() || redirects > 3) {
            throw IOException("Invalid media address")
        }
        val timeout = (end - System.nanoTime()) / 1_000_000
        if (timeout <= 0) throw IOException("Media request timed out")
        val startedAt = SystemClock.elapsedRealtime()
        val request = Request.Builder()
            .url(uri.toString())
            .header(
                "User-Agent",
                TV_USER_AGENT
            )
            .header("Accept", "application/vnd.apple.mpegurl, video/*, */*")
        if (range != null) request.header("Range", range)
        // Redirects are handled by hand, so every Location passes the scheme, user-info and count
        // checks above.
        val call = mediaClient.newBuilder().followRedirects(false)
            .callTimeout(timeout, TimeUnit.MILLISECONDS)
            .connectTimeout(minOf(timeout, ioMs.toLong()), TimeUnit.MILLISECONDS)
            .readTimeout(minOf(timeout, ioMs.toLong()), TimeUnit.MILLISECONDS)
            .build().newCall(request.build())
        val response = suspendCancellableCoroutine<Pair<StreamProbeResponse, String?>> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    // Media records share the 32-entry diagnostics map with fetch(), keyed by
                    // scheme and host only.
                    val endpoint = "${uri.scheme}://${uri.host}"
                    record(
                        TvSourceDiagnostic(
                            endpoint,
                            "媒体连接",
                            0,
                            SystemClock.elapsedRealtime() - startedAt,
                            "媒体连接失败",
                            e.javaClass.simpleName
                        )
                    )
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: okhttp3.Call, response: Response) {
                    cont.resumeWith(runCatching {
                        response.use { current ->
                            // Manifests must fit whole; ranged segment probes are only sampled.
                            val bodyLimit = if (range == null) 512 * 1024 else 64 * 1024
                            val bytes = mutableListOf<Byte>()
                            // Bodies of unsuccessful responses are never read.
                            if (current.isSuccessful) {
                                current.body?.byteStream()?.use { input ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    while (!call.isCanceled()) {
                                        // A ranged probe stops quietly at the limit. A manifest
                                        // over the limit fails instead.
                                        if (range != null && bytes.size >= bodyLimit) break
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        if (range == null && bytes.size + read > bodyLimit) {
                                            throw IOException("Manifest exceeds bound")
                                        }
                                        // Truncates to the remaining room. With a 65536 limit,
                                        // 60000 bytes held and 8192 read, only 5536 are kept.
                                        bytes += buffer.copyOf(minOf(read, bodyLimit - bytes.size)).toList()
                                    }
                                    if (call.isCanceled()) throw IOException("Media request cancelled")
                                }
                            }
                            // For 206 the total size comes from Content-Range. "bytes 0-1023/4096"
                            // gives 4096, and "*" or a missing header gives 0.
                            val contentLength = if (current.code == 206) {
                                current.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: 0L
                            } else {
                                // An unknown length (-1) is reported as 0.
                                current.body?.contentLength()?.coerceAtLeast(0L) ?: 0L
                            }
                            val endpoint = "${uri.scheme}://${uri.host}"
                            record(
                                TvSourceDiagnostic(
                                    endpoint,
                                    "媒体连接",
                                    current.code,
                                    SystemClock.elapsedRealtime() - startedAt,
                                    if (current.isSuccessful) "媒体HTTP可达" else "媒体HTTP错误"
                                )
                            )
                            StreamProbeResponse(
                                current.code,
                                current.header("Content-Type").orEmpty(),
                                bytes.toByteArray(),
                                redirects,
                                current.request.url.toUri(),
                                contentLength
                            ) to current.header("Location")
                        }
                    })
                }
            })
        }
        // 3xx responses are followed by resolving Location against the current URI. All hops share
        // the same deadline.
        return if (response.first.code !in 300..399) {
            response.first
        } else {
            val location = response.second ?: throw IOException("Redirect missing location")
            media(uri.resolve(location), range, redirects + 1, end, ioMs)
        }
    }

    companion object {
        private const val MAX_BODY = 2 * 1024 * 1024
    }
}
