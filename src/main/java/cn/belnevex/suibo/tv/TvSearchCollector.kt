/*
 * Applies each emitted search state to the activity by storing failures, regrouping items into at
 * most 60 programme groups, redrawing results and status, and toggling retry; when the search is
 * done, it logs any failures.
 */
package cn.belnevex.suibo.tv

import android.util.Log
import android.view.View
import cn.belnevex.suibo.vod.ProgrammeIdentity
import kotlinx.coroutines.flow.FlowCollector

internal class TvSearchCollector(private val activity: TvMainActivity) : FlowCollector<TvSearchState> {
    override suspend fun emit(state: TvSearchState) {
        activity.apply {
            sourceFailures = state.failures
            // Read before groups is replaced so that keys which led a previous group sort first
            // again (false before true), keeping lead sources stable.
            val preferred = groups.map { it.first().key }.toSet()
            groups = ProgrammeIdentity.groups(state.items).take(60)
                .map { group -> group.sortedBy { it.key !in preferred } }
            renderResults()
            status.text = state.message(groups.size)
            retrySearch.visibility = if (state.canRetry) View.VISIBLE else View.GONE
            if (state.done && state.failures.isNotEmpty()) {
                Log.w(
                    "SuiboTvSearch",
                    state.failures.joinToString("; ") {
                        it.diagnostic?.label(it.source.name) ?: "${it.source.name}: ${it.reason}"
                    },
                )
            }
        }
    }
}
