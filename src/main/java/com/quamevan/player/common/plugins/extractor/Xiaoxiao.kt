/*
 * Resolves one play URL for a page URL. The id and index are taken from the URL path and sent to a
 * remote reqplay endpoint, and the address is read from the JSON reply. Request and JSON failures
 * are not thrown. They are recorded as a VideoCode and a stack trace in the returned VideoInfo,
 * while success sets code 0 and adds one VideoInfoResult.
 */
package com.quamevan.player.common.plugins.extractor

import android.os.Build
import android.util.Log
import com.quamevan.player.common.plugins.Link
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.VideoInfoResult
import com.quamevan.player.common.plugins.utils.HttpUtil
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class Xiaoxiao {
    fun parse(url: String):VideoInfo{
        val vi = VideoInfo()
        // For example, ".../id/123/index/4" gives id 123 and index 4. A URL lacking both segments
        // returns VIDEO_NOTFOUND before any request is made.
        val result = """/id/(\d+)/index/(\d+)""".toRegex().find(url)
        val groups =result?.groups
        if (groups == null){
            vi.code = VideoCode.VIDEO_NOTFOUND
            return vi
        }
        val id = groups[1]!!.value.toInt()
        val index = groups[2]!!.value.toInt()

        try{
            val headers = mapOf("User-Agent" to "okhttp/3.11.0")
            // The index travels as playindex while the id goes into the path. The _t timestamp
            // makes each request distinct.
            val params = mutableMapOf("playindex" to  index,"apiVersion" to 29,"deviceModel" to Build.MODEL,"brand" to Build.BRAND,"deviceName" to Build.DEVICE,"serial" to "","platform" to "android","version" to "1.1.0","_t" to System.currentTimeMillis())
            val respData = HttpUtil.get("https://android.xiaoxiaoapps.com/vod/reqplay/" + id, params, headers)
            val jsonObject = JSONObject(respData)
            // optJSONObject returns null when "data" is missing. The next optString call then
            // throws, and the final catch reports that as EXCEPTION.
            val dataObj = jsonObject.optJSONObject("data")
            // Prefers httpurl_preview and falls back to httpurl when that is missing or empty. If
            // neither is set, the result is empty.
            val playUrl = dataObj.optString("httpurl_preview").ifEmpty { dataObj.optString("httpurl") }
            if (playUrl.length ==0){
                vi.code = VideoCode.DATA
                vi.error = respData
                return vi
            }

            val vir = VideoInfoResult(
                arrayListOf(playUrl),
                arrayListOf(Link(playUrl)),
                expireTime = 12
            )
            vi.code = 0
            vi.result.add(vir)
        }catch (e: UnknownHostException){
            vi.code = VideoCode.UNKNOWNHOST
            vi.error = Log.getStackTraceString(e)
        }catch (e: SocketTimeoutException){
            vi.code = VideoCode.TIMEOUT
            vi.error = Log.getStackTraceString(e)
        }catch (e: IOException){
            vi.code = VideoCode.IO
            vi.error = Log.getStackTraceString(e)
        }
        catch (e: Exception){
            vi.code = VideoCode.EXCEPTION
            vi.error = Log.getStackTraceString(e)
        }
        return vi
    }

    companion object{
        private const val  TAG = "Xiaoxiao"
    }

}
