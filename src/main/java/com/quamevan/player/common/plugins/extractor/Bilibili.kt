/*
 * Resolves a video page URL into playable stream links at every quality the site offers. parse
 * downloads the page, reads the cid (and, for bangumi pages, the season type) from the embedded
 * JSON state, and asks the playurl API for quality 112 first. It then asks again for each other
 * quality listed in accept_quality. requestApi builds and signs each query, and handleResponse
 * turns each reply into one VideoInfoResult appended to the shared VideoInfo. Any exception stops
 * parse and is recorded as a code plus stack trace on that VideoInfo.
 */
package com.quamevan.player.common.plugins.extractor

import android.util.Log

import com.quamevan.player.common.plugins.Link
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.VideoInfoResult
import com.quamevan.player.common.plugins.utils.HashUtils
import com.quamevan.player.common.plugins.utils.HttpUtil
import com.quamevan.player.common.plugins.utils.RegexUtil

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject

class Bilibili {
    private val appKey = "YOUR_APP_KEY"
    private val secKey = "YOUR_SECRET_KEY"
    private val bilibiliAPI = "https://interface.bilibili.com/v2/playurl?"
    private val bilibiliBangumiAPI = "https://bangumi.bilibili.com/player/web_api/v2/playurl?"
    private val bilibiliTokenAPI = "https://api.bilibili.com/x/player/playurl/token?"
    /**
     * Quality codes returned by the API mapped to display labels; several codes share a label.
     */
    private val names = mapOf(
        15 to "360P",
        16 to "360P",
        32 to "480P",
        48 to "720P",
        64 to "720P",
        74 to "720P60",
        80 to "1080P",
        112 to "1080P+",
        116 to "1080P60",
    )

    //BB get episode info
    fun parse(url: String): VideoInfo {
        val vi = VideoInfo()
        try {
            var url = url
            // A URL ending in "/play#123" is rewritten to the ep123 episode page, which also makes
            // it match "bangumi" below.
            val epId = RegexUtil.match1(url, "/play#(\\d+)")
            if(null != epId)
                url = "https://www.bilibili.com/bangumi/play/ep$epId"
            val bangumi = -1 != url.indexOf("bangumi")
            val html = HttpUtil.get(url)

            // The lazy group captures the JSON up to the first ";(function" that follows the
            // assignment.
            val videoInfoJson = RegexUtil.match1(html, "window.__INITIAL_STATE__=(.+?);\\(function")
            val videoInfoObj = JSONObject(videoInfoJson)
            var cid = 0
            var ssType = 0
            if(bangumi) {
                // Bangumi pages keep the cid under epInfo, while plain video pages keep it under
                // videoData.
                cid = videoInfoObj.optJSONObject("epInfo").optInt("cid")
                ssType = videoInfoObj.optJSONObject("mediaInfo").optInt("ssType")
            } else {
                val videoData = videoInfoObj.optJSONObject("videoData")
                cid = videoData.optInt("cid") // from video page info JSON

            }

            val defaultQuality = 112
            // The first reply's quality may be lower than 112; the loop below compares against
            // both values.
            var info = requestApi(cid, ssType, bangumi, defaultQuality)
            handleResponse(vi, info)
            val infoObj = JSONObject(info)
            vi.isvip = infoObj.optInt("vip_status") != 0

            val quality = infoObj.optInt("quality")
            val acceptQualityArray = infoObj.optJSONArray("accept_quality")
            for (i in 0 until acceptQualityArray.length()) {
                val q = acceptQualityArray.optInt(i)
                // Skips qualities already fetched: with a reply quality of 80 and accept_quality
                // [112, 80, 64], only 64 is requested again.
                if(q != quality && q != defaultQuality) {
                    info = requestApi(cid, ssType, bangumi, q)
                    handleResponse(vi, info)
                }

            }

        } catch (e: UnknownHostException) {
            vi.code = VideoCode.UNKNOWNHOST
            vi.error = Log.getStackTraceString(e)
        } catch (e: SocketTimeoutException) {
            vi.code = VideoCode.TIMEOUT
            vi.error = Log.getStackTraceString(e)
        } catch (e: IOException) {
            // Must stay after the UnknownHost and timeout catches, because both are IOException
            // subclasses and would otherwise land here.
            vi.code = VideoCode.IO
            vi.error = Log.getStackTraceString(e)
        } catch (e: Exception) {
            vi.code = VideoCode.EXCEPTION
            vi.error = Log.getStackTraceString(e)
        }


        // On failure vi still holds any results added before the exception.
        return vi
    }


    fun requestApi(cid:Int, ssType:Int, bangumi:Boolean, quality:Int) : String {
        val api: String
        var params: MutableMap<String, Any>
        if (bangumi) {
            api = bilibiliBangumiAPI
            params = mutableMapOf(
                "appkey" to appKey, "cid" to cid, "module" to "bangumi", "otype" to "json", "qn" to quality, "quality" to quality,
                "season_type" to ssType, "type" to ""
            )
            // sign the query string with the secret key
            val str = HttpUtil.queryFromParameters(params)
            // The digest covers the query built before "sign" is added. mutableMapOf keeps
            // insertion order, so reordering the entries changes the digest.
            val sign = HashUtils.md5Sum(str + secKey)
            params["sign"] = sign
        } else {
            api = bilibiliAPI
            params = mutableMapOf(
                "appkey" to appKey, "cid" to cid, "otype" to "json",
                "qn" to quality, "quality" to quality, "type" to ""
            )
            val str = HttpUtil.queryFromParameters(params)
            val sign = HashUtils.md5Sum(str + secKey)
            params["sign"] = sign
        }
        // Both API variants are sent with the site's Referer; each result also stores it for
        // playback.
        val headers = mapOf("Referer" to "https://www.bilibili.com/")
        return HttpUtil.get(api, params, headers)
    }

    fun handleResponse(vi:VideoInfo, data: String) : Boolean {
        val infoObj = JSONObject(data)
        vi.isvip = infoObj.optInt("vip_status") != 0
        val quality = infoObj.optInt("quality")

        val linkList = ArrayList<Link>()
        var size: Long = 0
        val durlArrays = infoObj.optJSONArray("durl")
        for(i in 0 until durlArrays.length()) {
            val durlObject = durlArrays.optJSONObject(i)
            // The "length" field is read as milliseconds.
            val milliseconds = durlObject.optInt("length")
            // milliseconds written as seconds
            val seconds = "${milliseconds / 1000}" + if (milliseconds % 1000 == 0) "" else "." + (milliseconds % 1000).toString().padStart(3, '0')
            // 83456 ms becomes "83.456", 5007 becomes "5.007", and 4000 becomes "4" before
            // conversion to Float.
            val link = Link(durlObject.optString("url"), seconds.toFloat(), durlObject.optInt("size"))
            linkList.add(link)
            size += durlObject.optLong("size")
        }

        // An empty durl array makes linkList[0] throw, which parse reports as EXCEPTION.
        val result = VideoInfoResult(arrayListOf(linkList[0].url), linkList)
        result.format = infoObj.optString("format")
        result.length = infoObj.optLong("timelength")
        // Codes missing from names leave result.quality unchanged.
        if(names[quality] != null)
            result.quality = names[quality]!!
        result.size = size
        result.headers["Referer"] = "https://www.bilibili.com/"
        vi.result.add(result)

        return true
    }


    companion object {
        private val TAG = javaClass.simpleName
    }


}
