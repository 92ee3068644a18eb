package cn.belnevex.suibo.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the subscription on IO, shows the source count or the failure, and then undoes the
 * panel's setBusy(true): refresh and remove are enabled again only while an address is stored.
 */
internal suspend fun runSubscriptionRefresh(panel: TvPanel, activity: TvMainActivity, statusView: TextView, field: EditText, address: String) {
    val result = withContext(Dispatchers.IO) { runCatching { activity.subscriptions.refresh(address) } }
    statusView.text = result.fold({ "已配置：$it 个源" }, { "订阅刷新失败：${it.message ?: "请求失败"}" })
    val stored = activity.subscriptions.address().isNotBlank()
    field.isEnabled = true
    panel.body.findViewWithTag<View>("subscription-save")?.isEnabled = true
    panel.body.findViewWithTag<View>("subscription-refresh")?.isEnabled = stored
    panel.body.findViewWithTag<View>("subscription-remove")?.isEnabled = stored
}
