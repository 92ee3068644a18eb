package cn.belnevex.suibo.vod

/**
 * One Apple CMS site. Disabled sources stay listed but are neither searched nor resolved.
 */
data class MediaSource(val id: String, val name: String, val url: String, val enabled: Boolean = true)
