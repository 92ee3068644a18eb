/*
 * Signals malformed source content, carrying a retryable flag that defaults to false.
 */
package cn.belnevex.suibo.tv

class TvSourceFormatException(message: String, val retryable: Boolean = false) : Exception(message)
