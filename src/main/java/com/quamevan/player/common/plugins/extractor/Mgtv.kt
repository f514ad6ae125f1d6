/*
 * Resolves an mgtv.com page URL into playable m3u8 stream links by chaining API requests. parse
 * first finds the video id and then calls player/video. Both the PM_CHKID cookie and the atc.pm2
 * value from that response are needed by the following getSource call. getSource returns a stream
 * domain and a path for each stream, and each path is fetched once more to get the final URL. Each
 * request gets a fresh tk2 from getTk2, and the fixed did and suuid go into the first request and
 * into every per-stream URL. Failures are reported through VideoInfo.code and error rather than
 * thrown.
 */
package com.quamevan.player.common.plugins.extractor

import android.util.Log
import com.quamevan.player.common.plugins.Link
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.VideoInfoResult
import com.quamevan.player.common.plugins.utils.HttpUtil
import com.quamevan.player.common.plugins.utils.RegexUtil
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

class Mgtv {

    fun parse(url: String): VideoInfo {
        var vi = VideoInfo()
        try {
            // The id is read from a /b/<digits>/<id>.html URL when it matches. The page is
            // downloaded only when that pattern fails, and its HTML is then searched for the
            // listed vid forms.
            val vid = RegexUtil.match1(url, "https?://www.mgtv.com/b/\\d+/(\\d+).html")
                ?: RegexUtil.match1(HttpUtil.get(url), "vid=(\\d+)", "vid=\\\"(\\d+)", "vid: (\\d+)")

            if (vid == null) {
                vi.code = VideoCode.VIDEO_NOTFOUND
                return vi
            }

            var params = mapOf(
                "did" to did,
                "suuid" to suuid,
                "cxid" to "",
                "tk2" to getTk2(),
                "video_id" to vid,
                "type" to "pch5",
                "_support" to "10000000"
            )
            // The response cookies are kept because PM_CHKID must be sent back as a cookie to
            // getSource. The first cookie that matches is the one used.
            var (data, cookies) = HttpUtil.getWithCookie("https://pcweb.api.mgtv.com/player/video", params)
            var chkid: String? = null
            for (cookie in cookies) {
                if (chkid == null) {
                    chkid = RegexUtil.match1(cookie, "PM_CHKID=([^;]+)")
                }
            }
            if (chkid == null) {
                vi.code = VideoCode.DATA
                return vi
            }

            val meta = JSONObject(data)
            // 30001 is treated as a missing video. Any code other than 200 is reported as a data
            // error carrying the server's status and msg.
            if (meta.getInt("code") == 30001) {
                vi.code = VideoCode.VIDEO_NOTFOUND
                return vi
            } else if (meta.getInt("code") != 200) {
                vi.code = VideoCode.DATA
                vi.error = "[failed] status: ${meta.getInt("status")}, msg: ${meta.getString("msg")}'"
                return vi
            }

            val apiData = meta.getJSONObject("data")

            val info = apiData.optJSONObject("info")
            // A non-zero paymark only sets the VIP flag, and parsing carries on.
            vi.isvip = (info.optInt("paymark", 0) != 0)

            var head = 0L
            var tail = 0L
            val points = apiData.optJSONObject("points")
            if (points != null) {
                val start = points.optString("start")
                val end = points.optString("end")

                // Only the first |-separated field is used, so a start of "90|x" gives head 90.
                // Empty or absent points leave head and tail at 0.
                if (start.length > 0) head = start.split("|")[0].toLong()
                if (end.length > 0) tail = end.split("|")[0].toLong()

                Log.d(TAG, "head: $head \t tail: $tail")
            }

            val atc = apiData.optJSONObject("atc")
            val pm2 = atc.optString("pm2")

            params = mapOf(
                "_support" to "10000000",
                "tk2" to getTk2(),
                "pm2" to pm2,
                "video_id" to vid,
                "type" to "pch5"
            )
            val headers = mapOf(
                "cookie" to "PM_CHKID=$chkid",
                "Referer" to "https://www.mgtv.com"
            )
            // tk2 is built again rather than reused because it embeds the current time.
            val meta2 = JSONObject(HttpUtil.get("https://pcweb.api.mgtv.com/player/getSource", params, headers))
            // Only the first stream domain is used, and each stream path is appended to it.
            val stream_domain = meta2.optJSONObject("data").getJSONArray("stream_domain").getString(0)
            val stream = meta2.optJSONObject("data").getJSONArray("stream")
            for (i in 0 until stream.length()) {
                val st = stream.getJSONObject(i)
                val streamPath = st.getString("url")
                if (streamPath.length == 0) continue
                // The did and suuid are appended with "&", so streamPath is expected to already carry
                // a query string.
                val format_data_url = "${stream_domain}${streamPath}&did=${did}&suuid=${suuid}"
                val format_data = JSONObject(HttpUtil.get(format_data_url, null, mapOf("Referer" to "https://www.mgtv.com")))
                // The info field of the per-stream response holds the playable URL. A stream
                // without it is skipped, so it does not fail the whole parse.
                val format_url = format_data.optString("info", null)
                if (format_url == null) continue
                val name = st.getString("name")

                var vir = VideoInfoResult(arrayListOf(format_url), arrayListOf(Link(format_url)), name, "默认", null, 0, 0, head, tail)
                vir.format = "m3u8"
                // Each result tells the player to send the same Referer used for the API calls.
                vir.headers.put("Referer", "https://www.mgtv.com")
                vi.result.add(vir)
            }
        } catch (e: UnknownHostException) {
            vi.code = VideoCode.UNKNOWNHOST
            vi.error = Log.getStackTraceString(e)
        } catch (e: SocketTimeoutException) {
            vi.code = VideoCode.TIMEOUT
            vi.error = Log.getStackTraceString(e)
        } catch (e: IOException) {
            vi.code = VideoCode.IO
            vi.error = Log.getStackTraceString(e)
        } catch (e: java.lang.Exception) {
            vi.code = VideoCode.EXCEPTION
            vi.error = Log.getStackTraceString(e)
        }
        return vi
    }

    private fun btoa(str: String): String {
        // Kotlin's toByteArray encodes as UTF-8. NO_WRAP keeps the output on one line so it can be
        // used as a query value.
        val bytes = str.toByteArray()
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    }

    // Base64 of the client info with "+/=" swapped for "_~-", then reversed
    private fun getTk2(): String {
        val pno = "1030"
        val time = System.currentTimeMillis()
        // The millisecond timestamp makes each token differ per call. After encoding, a value such
        // as "a+b/=" becomes "a_b~-", and reversing it gives "-~b_a".
        val str = "did=${did}|pno=${pno}|ver=0.3.0301|clit=${time}"
        val b64encoded = btoa(str)
        var s = b64encoded.replace("+", "_")
        s = s.replace("/", "~")
        return StringBuffer(s.replace("=", "-")).reverse().toString()
    }

    companion object {
        private var TAG = "Mgtv"
        /**
         * did and suuid are shared by the first API request and by every per-stream URL built in
         * parse.
         */
        private var did = "252ed7bd-2465-4a3f-a932-08e339070d1a"
        private var suuid = "e5117def-5616-47c5-a730-95cee594251e"
    }
}
