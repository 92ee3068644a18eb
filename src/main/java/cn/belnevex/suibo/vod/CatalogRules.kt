package cn.belnevex.suibo.vod

import java.net.URI

object CatalogRules {
    private val platforms = listOf("iqiyi.com" to "爱奇艺", "youku.com" to "优酷", "qq.com" to "腾讯视频", "mgtv.com" to "芒果TV")

    /**
     * The official platform whose host serves url, or "" for any other host or an unparsable URL.
     */
    fun officialPlatform(url: String): String {
        val host = runCatching { URI(url.trim()).host }.getOrNull()?.lowercase() ?: return ""
        return platforms.firstOrNull { (domain, _) -> host == domain || host.endsWith(".$domain") }?.second.orEmpty()
    }
}
