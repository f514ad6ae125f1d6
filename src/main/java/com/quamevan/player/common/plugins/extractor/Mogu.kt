/*
 * Turns a URL containing /id/<n>/index/<n> into stream links from the kan321 info API. parse takes
 * the show id and the episode number from the URL and fetches the show's play list. Entries whose
 * text is not a plain number are all kept. A numbered entry is kept only when it equals the
 * requested index, and that match ends the scan. Errors become VideoInfo codes instead of
 * exceptions.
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

class Mogu {

    fun parse(url: String): VideoInfo {
        var vi = VideoInfo()

        val result = Regex("/id/(\\d+)/index/(\\d+)").find(url)
        val matcher = result?.groups

        if (matcher == null) {
            vi.code = VideoCode.VIDEO_NOTFOUND
            return vi
        }

        // For .../id/42/index/3, id is 42 and index is 3. A successful match guarantees both
        // groups exist, so the !! holds once matcher is non-null.
        val id = matcher[1]!!.value.toInt()
        val index = matcher[2]!!.value.toInt()

        try {
            var params = mutableMapOf("id" to id, "app-version" to "1.0.11")
            val respData = HttpUtil.get("https://v.kan321.com/api/info", params)
            val jsonObject = JSONObject(respData)
            val errno = jsonObject.optInt("errno")
            // A non-zero errno means the API rejected the request, and its errmsg becomes the
            // error text.
            if (errno != 0) {
                vi.code = VideoCode.DATA
                vi.error = jsonObject.optString("errmsg")
                return vi
            }

            val playList = jsonObject.optJSONObject("data").optJSONArray("play")
            val counts = playList.length()
            for (i in 0 until counts) {
                val each = playList.optJSONObject(i)
                val text = each.optString("text")
                val m3u8 = each.optString("url")
                // Only text made entirely of digits counts as an episode number. For example,
                // texts "HD", "1", "2" with index 2 yield the HD link and then episode 2.
                val episode = RegexUtil.match1(text, "^(\\d+)$")
                if (episode == null) {
                    var vir = VideoInfoResult(arrayListOf(m3u8), arrayListOf(Link(m3u8)))
                    // code is set to 0 only when a link is added, so an empty or unmatched list
                    // leaves code as VideoInfo sets it.
                    vi.code = 0
                    vi.result.add(vir)
                    continue
                }
                if (episode.toInt() != index) continue
                var vir = VideoInfoResult(arrayListOf(m3u8), arrayListOf(Link(m3u8)))
                vi.code = 0
                vi.result.add(vir)
                break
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

    companion object {
        private const val TAG = "Mogu"
    }
}
