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

class Pegasus {
    fun parse(url: String): VideoInfo {
        var vi = VideoInfo()
        val result = Regex("/id/(\\d+)/index/(\\d+)").find(url)
        val matcher = result?.groups

        if (matcher == null) {
            vi.code = VideoCode.VIDEO_NOTFOUND
            return vi
        }

        val id = matcher[1]!!.value.toInt()
        val index = matcher[2]!!.value.toInt()

        try {
            var params = mutableMapOf("api" to "vod", "id" to id)
            var headers = mapOf("User-Agent" to "okhttp/3.11.0")

            var respData = HttpUtil.get("http://app.ism5.com:999/json.php", params, headers)
            val jsonObject = JSONObject(respData)
            val sourcesStr = jsonObject.optString("playcode")
            val sources = sourcesStr.split("\$\$\$")

            val playListStr = jsonObject.optString("playlist")
            val playList = playListStr.split("\$\$\$")

            for (i in 0 until sources.size) {
                val source = sources[i]
                if (source != "神马云播" && source != "推荐线路" && source != "默认线路") continue
                val urls = playList[i].split("\r")
                if (urls.size <= 1) {
                    val data = urls[0].split("\$")
                    var sourceIndex = data[0]
                    var videoUrl = data[1]
                    var vir = VideoInfoResult(arrayListOf(videoUrl), arrayListOf(Link(videoUrl)))
                    vi.code = 0
                    vi.result.add(vir)
                    break
                }
                for (v in 0 until urls.size) {
                    val data = urls[v].split("\$")
                    var sourceIndex = data[0]
                    var videoUrl = data[1]
                    var episode = RegexUtil.match1(sourceIndex, "(\\d+)[集期]")
                    if (episode == null) {
                        var vir = VideoInfoResult(arrayListOf(videoUrl), arrayListOf(Link(videoUrl)))
                        vi.code = 0
                        vi.result.add(vir)
                        continue
                    }
                    if (episode.toInt() != index) continue
                    var vir = VideoInfoResult(arrayListOf(videoUrl), arrayListOf(Link(videoUrl)))
                    vi.code = 0
                    vi.result.add(vir)
                    return vi
                }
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
        private const val TAG = "Pegasus"
    }
}
