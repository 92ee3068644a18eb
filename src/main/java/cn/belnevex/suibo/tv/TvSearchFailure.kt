/*
 * Records one source's failed search: reason, retryability, optional diagnostic.
 */
package cn.belnevex.suibo.tv

import cn.belnevex.suibo.vod.MediaSource

data class TvSearchFailure(val source: MediaSource, val reason: String, val retryable: Boolean, val diagnostic: TvSourceDiagnostic? = null)
