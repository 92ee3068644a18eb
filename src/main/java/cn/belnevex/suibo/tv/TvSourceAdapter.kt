/*
 * Converts a video source's search response, JSON or XML, into one JSON string that always carries
 * a top-level list array. normalize strips whitespace and a byte-order mark, sends text starting
 * with '<' to the XML path, and otherwise checks the JSON's message and code before moving the
 * list to the top level. The XML path walks video elements with a pull parser and rebuilds each as
 * a JSON object with vod_ keys. Every rejection is raised as TvSourceFormatException, and forHost
 * picks a named adapter for a host.
 */
package cn.belnevex.suibo.tv

import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

data class TvSourceAdapter(val name: String, val originReferer: Boolean = true) {
    fun normalize(text: String): String {
        // Whitespace is stripped on both sides of the byte-order mark, so the first real character
        // decides the format.
        val body = text.trim().removePrefix("\uFEFF").trimStart()
        if (body.startsWith("<")) return xml(body)
        val json = try { JSONObject(body) } catch (e: Exception) { throw TvSourceFormatException("响应不是有效JSON/XML") }
        val msg = json.optString("msg").ifBlank { json.optString("message") }
        // Busy wording in msg or message is checked before the code, so a busy reply is reported
        // as busy even when its code would also be refused.
        if (Regex("繁忙|稍后|频繁|限流|busy|rate.?limit", RegexOption.IGNORE_CASE).containsMatchIn(msg)) throw TvSourceFormatException("片源繁忙", true)
        val code = json.optString("code")
        // A missing or blank code is accepted; only non-blank values other than 1 and 200 are
        // refused.
        if (code.isNotBlank() && code !in setOf("1", "200")) throw TvSourceFormatException("片源业务拒绝")
        if (json.optJSONArray("list") == null) {
            // Example: {"code":1,"data":{"list":[...]}} gains a top-level list holding that array;
            // a data value that is itself an array is used directly.
            val list = json.optJSONObject("data")?.optJSONArray("list") ?: json.optJSONArray("data")
                ?: throw TvSourceFormatException("JSON缺少节目列表")
            json.put("list", list)
        }
        return json.toString()
    }

    private fun xml(text: String): String {
        if (text.contains("<!DOCTYPE", ignoreCase = true) || text.contains("<!ENTITY", ignoreCase = true)) throw TvSourceFormatException("不支持XML外部实体")
        val parser = XmlPullParserFactory.newInstance().newPullParser().apply { setInput(StringReader(text)) }
        val list = JSONArray(); var current: JSONObject? = null; var inList = false; var tag = ""; val buffer = StringBuilder()
        val episodes = mutableListOf<Pair<String, String>>(); var flag = ""
        val map = mapOf("id" to "vod_id", "name" to "vod_name", "pic" to "vod_pic", "type" to "type_name", "year" to "vod_year", "area" to "vod_area", "note" to "vod_remarks", "des" to "vod_content", "last" to "vod_time")
        try {
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "list" -> inList = true; "video" -> { current = JSONObject(); episodes.clear() }
                        "dd" -> {
                            if (current != null) {
                                tag = parser.name
                                buffer.setLength(0)
                                flag = parser.getAttributeValue(null, "flag") ?: "播放线路"
                            }
                        }
                        in map -> { if (current != null) { tag = parser.name; buffer.setLength(0) } }
                    }
                    XmlPullParser.TEXT, XmlPullParser.CDSECT -> if (tag.isNotEmpty()) buffer.append(parser.text)
                    XmlPullParser.END_TAG -> {
                        if (tag.isNotEmpty() && parser.name == tag) {
                            // dd text becomes a flag/URL pair; other mapped tags go into the
                            // current object under their vod_ key.
                            if (tag == "dd") episodes += flag to buffer.toString().trim() else current?.put(map.getValue(tag), buffer.toString().trim())
                            tag = ""
                        }
                        if (parser.name == "video" && current != null) {
                            if (episodes.isNotEmpty()) {
                                // Lines keep dd order: flags a and b with URLs x and y give
                                // vod_play_from a$$$b and vod_play_url x$$$y.
                                current.put("vod_play_from", episodes.joinToString("\$\$\$") { it.first })
                                current.put("vod_play_url", episodes.joinToString("\$\$\$") { it.second })
                            }
                            list.put(current); current = null
                        }
                    }
                }
                parser.next()
            }
        } catch (e: Exception) { throw TvSourceFormatException("XML节目格式异常") }
        // Without a list element the text is treated as a web page; a list with no video still
        // returns an empty list.
        if (!inList) throw TvSourceFormatException("响应为网页或XML缺少列表")
        return JSONObject().put("code", 1).put("list", list).toString()
    }
    companion object {
        /**
         * Host matching ignores case; unknown hosts get the generic adapter with originReferer
         * true.
         */
        fun forHost(host: String) = when (host.lowercase()) {
            "ikunzyapi.com", "bfzyapi.com", "api.wujinapi.com", "api.guangsuapi.com", "cj.rycjapi.com" -> TvSourceAdapter("CMS站点JSON/XML")
            "api.xinlangapi.com" -> TvSourceAdapter("新浪JSON/XML", false)
            "iqiyizyapi.com" -> TvSourceAdapter("爱奇艺资源JSON/XML")
            "cj.lziapi.com" -> TvSourceAdapter("量子JSON/XML", false)
            else -> TvSourceAdapter("通用CMS JSON/XML")
        }
    }
}
