/*
 * Holds the outcome of one source request attempt and renders it as a two-line, dot-separated
 * summary for display.
 */
package cn.belnevex.suibo.tv

data class TvSourceDiagnostic(val endpoint: String, val stage: String, val status: Int, val elapsedMs: Long, val reason: String, val exception: String = "", val profile: String = "", val retryable: Boolean = false, val route: String = "") {
    fun label(name: String): String = buildString {
        append(name)
        append(" · ").append(reason)
        append(" · ").append(elapsedMs).append("ms")
        if (status > 0) append(" · HTTP ").append(status)
        append("\n")
        append(endpoint.substringAfter("://").substringBefore('/'))
        append(" · ").append(stage)
        if (route.isNotEmpty()) append(" · ").append(route)
        if (exception.isNotEmpty()) append(" · ").append(exception)
    }
}
