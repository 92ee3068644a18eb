/*
 * Checks TvSourceAdapter.normalize, which turns a source's JSON or XML reply into JSON with a
 * top-level list, and the replies it rejects with a TvSourceFormatException carrying a reason and
 * a retryable flag. Robolectric supplies the org.json classes. Each refusal case is reduced to its
 * message and flag so that a single equality covers both.
 */
package cn.belnevex.suibo.tv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TvSourceAdapter: JSON and XML replies to one JSON list, and the replies it refuses. */
@RunWith(RobolectricTestRunner::class)
class TvSourceAdapterTest {
    private val adapter = TvSourceAdapter.forHost("cms.example")

    /**
     * Asserts that normalize throws, then returns the message paired with retryable.
     */
    private fun refused(text: String) = assertThrows(TvSourceFormatException::class.java) { adapter.normalize(text) }.let { it.message to it.retryable }

    @Test
    fun aNestedJsonListIsLiftedToTheTop() {
        // A leading byte-order mark and space are tolerated, and data.list is lifted to list.
        assertEquals(1, JSONObject(adapter.normalize("\uFEFF {\"code\":200,\"data\":{\"list\":[{\"vod_id\":1}]}}")).getJSONArray("list").length())
        // A data array is lifted to list as well.
        assertEquals(2, JSONObject(adapter.normalize("{\"data\":[{},{}]}")).getJSONArray("list").length())
    }

    @Test
    fun busyRefusedListlessAndWebPageRepliesAreRefusedWithTheirReason() {
        // A busy message on a 403 is retryable; a plain 403 with an empty list is a business
        // refusal.
        assertEquals("片源繁忙" to true, refused("{\"code\":403,\"msg\":\"请求过于频繁，请稍后再试\"}"))
        assertEquals("片源业务拒绝" to false, refused("{\"code\":403,\"list\":[]}"))
        assertEquals("JSON缺少节目列表" to false, refused("{\"code\":1}"))
        assertEquals("响应为网页或XML缺少列表" to false, refused("<html><body>维护中</body></html>"))
        // A DOCTYPE declaring an external entity is refused before parsing.
        assertEquals("不支持XML外部实体" to false, refused("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///\">]><rss/>"))
        assertEquals("响应不是有效JSON/XML" to false, refused("维护中"))
    }

    @Test
    fun xmlVideosBecomeRowsWithTheirLinesInOrder() {
        // Each dd's flag joins vod_play_from and its text joins vod_play_url, both separated by
        // $$$ in document order, with CDATA unwrapped.
        val list = JSONObject(adapter.normalize(
            "<rss><list><video><id>7</id><name><![CDATA[山海行]]></name><year>2024</year><note>全12集</note>" +
                "<dl><dd flag=\"甲\"><![CDATA[第1集\$https://m/1]]></dd><dd flag=\"乙\">EP1\$https://n/1</dd></dl></video><video><id>8</id></video></list></rss>",
        )).getJSONArray("list")
        val first = list.getJSONObject(0)
        assertEquals(listOf("7", "山海行", "2024", "全12集", "甲\$\$\$乙", "第1集\$https://m/1\$\$\$EP1\$https://n/1"),
            listOf("vod_id", "vod_name", "vod_year", "vod_remarks", "vod_play_from", "vod_play_url").map(first::getString))
        // A video without dl gets no play fields at all.
        assertEquals(false, list.getJSONObject(1).has("vod_play_from"))
    }
}
