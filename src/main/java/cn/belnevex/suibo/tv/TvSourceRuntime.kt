/*
 * Shares one source client and builds a new catalog repository that fetches through it on each
 * call.
 */
package cn.belnevex.suibo.tv

import android.content.Context
import cn.belnevex.suibo.vod.CatalogRepository

object TvSourceRuntime { val client = TvSourceClient(); fun repository(context: Context) = CatalogRepository(context, client::fetch) }
