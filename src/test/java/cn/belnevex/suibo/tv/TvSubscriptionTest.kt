/*
 * Drives the settings screen's subscription panel through TvHost: each test opens settings, enters
 * the subscription panel, writes an address, saves, and waits for the status label before
 * asserting. Checks read both that label and the sources persisted in MediaStore, so they cover
 * what was stored and not only what was shown. TvStub.start runs before every test so addresses
 * resolve against its replies, and the last test writes the "refreshed-at" preference directly to
 * make a stored subscription due.
 */
package cn.belnevex.suibo.tv

import android.content.Context
import android.widget.EditText
import cn.belnevex.suibo.vod.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 片源订阅 from TvMainActivity's settings, and the refresh on start, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class TvSubscriptionTest {
    private lateinit var host: TvHost
    /**
     * A getter, so every read builds a new MediaStore over the application context and sees what
     * is persisted at that moment.
     */
    private val store get() = MediaStore(RuntimeEnvironment.getApplication())
    /**
     * Looked up on every read in the current host.activity, whose view is found by tag rather than
     * kept.
     */
    private val status get() = host.activity.window.decorView.findViewWithTag<android.widget.TextView>("subscription-status").text.toString()

    @Before
    fun start() {
        TvStub.start()
    }

    private fun open() {
        host = TvHost()
        host.click("设置")
        host.click("片源订阅")
    }

    private fun save(address: String) {
        host.activity.window.decorView.findViewWithTag<EditText>("subscription-url").setText(address)
        host.click("保存并刷新")
        // Returns once the status leaves the refreshing text, whether the refresh succeeded or
        // failed.
        host.until { status != "正在刷新订阅…" }
    }

    @Test
    fun saveImportsTheHttpsCmsSitesOfOneRepositoryOrOfEveryRepository() {
        open()
        save("https://app.example/suibo/cms.json")
        // The plain-HTTP site and the spider site are skipped.
        assertEquals("已配置：4 个源", status)
        assertEquals(listOf("cms-a", "cms-b", "cms-x", "cms-busy"), store.sources().map { it.id })
        // A second save replaces the first subscription's sources: the count stays at 4 and only
        // the order changes.
        save("https://app.example/suibo/multi.json")
        assertEquals("已配置：4 个源", status)
        assertEquals(listOf("cms-a", "cms-x", "cms-b", "cms-busy"), store.sources().map { it.id })
        host.click("关闭")
        host.click("设置")
        // After reopening, the settings entry carries the stored source count in its label.
        host.find("片源订阅（4 个源）")
    }

    @Test
    fun anInvalidOrFailingAddressShowsWhyAndLeavesTheControlsUsable() {
        open()
        save("http://app.example/suibo/cms.json")
        assertEquals("请输入有效的 HTTPS 订阅地址", status)
        // A 404 reply surfaces as a nested failure message, and no sources are stored.
        save("https://app.example/suibo/none.json")
        assertEquals("订阅刷新失败：订阅请求失败：HTTP 404", status)
        assertTrue(host.find("保存并刷新").isEnabled)
        assertFalse(host.find("移除订阅").isEnabled)
        assertTrue(store.sources().isEmpty())
    }

    @Test
    fun restoreTheDefaultRefreshItAndRemoveIt() {
        open()
        host.click("恢复随播默认订阅")
        host.until { status == "已配置：4 个源" }
        host.click("刷新当前订阅")
        // The status text is the same before and after this refresh, so the enabled remove button
        // is also awaited to know it finished.
        host.until { status == "已配置：4 个源" && host.find("移除订阅").isEnabled }
        host.click("移除订阅")
        assertEquals("订阅已移除", status)
        assertFalse(host.find("刷新当前订阅").isEnabled)
        assertTrue(store.sources().isEmpty())
        host.click("关闭")
        host.click("设置")
        host.find("片源订阅（0 个源）")
    }

    @Test
    fun startRefreshesAStoredSubscriptionOnlyWhenItIsDue() {
        // The sources are then emptied, and two seconds after a start they are still empty because
        // the stored refresh is not yet due.
        TvStub.subscribe()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cms-subscriptions", Context.MODE_PRIVATE)
        store.setSources(emptyList())
        host = TvHost()
        host.run(2_000)
        assertTrue(store.sources().isEmpty())
        // Resetting the refresh time to 0 makes the next start refresh and restore all 4 sources.
        prefs.edit().putLong("refreshed-at", 0L).commit()
        host = TvHost()
        host.until { store.sources().size == 4 }
    }
}
