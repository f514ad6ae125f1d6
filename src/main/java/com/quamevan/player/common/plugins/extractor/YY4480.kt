/*
 * Resolves a playable stream address for one episode of a video page. parse reads the episode
 * number from the page URL. It then fetches the page from a list of mirror hosts until it finds
 * the mac_from source names and the escaped mac_url playlists, and tries each source in order with
 * the handler of that name. Most handlers call getApi to read an API prefix from the source's
 * player script, request that prefix plus the episode id, and scrape the reply by regex, AAencode
 * decoding, a follow-up JSON or XML request, or apienc. Each handler returns a fresh VideoInfo
 * whose code is 0 on success, and parse returns the first whose links are all http or https.
 */
package com.quamevan.player.common.plugins.extractor

import android.util.Log

import com.quamevan.player.common.plugins.Link
import com.quamevan.player.common.plugins.VideoInfo
import com.quamevan.player.common.plugins.VideoInfoResult
import com.quamevan.player.common.plugins.utils.Aaencode
import com.quamevan.player.common.plugins.utils.EscapeUnescape
import com.quamevan.player.common.plugins.utils.HttpUtil
import com.quamevan.player.common.plugins.utils.RegexUtil
import com.quamevan.player.common.plugins.utils.request

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import org.json.JSONArray
import org.json.JSONObject

/**
 * 多源视频解析类
 *
 * 负责解析不同视频源的播放地址，支持以下视频源：
 * - 云端（Yunduan）
 * - 云端（Yun，带备用源和AAencode解码）
 * - iQiyi（爱奇艺）
 * - Tencent（腾讯视频）
 * - Baiyun（白云）
 * - Zhilian
 */
class YY4480 {
    companion object {
        /**
         * Log tag used when yun logs a cookie part that has no '=' in it.
         */
        const val TAG = "YY4480"
    }

    // A failed request's code, by the kind of exception, and its stack trace
    private fun setError(vi: VideoInfo, e: Exception) {
        // UnknownHostException and SocketTimeoutException are both IOException subclasses, so they
        // must be tested before the IOException branch or they would be reported as VideoCode.IO.
        vi.code = when (e) {
            is UnknownHostException -> VideoCode.UNKNOWNHOST
            is SocketTimeoutException -> VideoCode.TIMEOUT
            is IOException -> VideoCode.IO
            else -> VideoCode.EXCEPTION
        }
        vi.error = Log.getStackTraceString(e)
    }

    fun getDomain(url: String): String {
        val totalUrl = URL(url)
        return "${totalUrl.protocol}://${totalUrl.host}"
    }

    /**
     * Each '-'-separated token is read as a base-25 integer and XORed with 68 to give one
     * character; for example the token "2a" is 2*25+10 = 60, and 60 xor 68 = 120, which is 'x'. A
     * token that is not valid base 25 throws NumberFormatException.
     */
    private fun apienc(data:String):String{
        var un = ""
        (data.split("-")).forEach {
            val c = it.toInt(25) * 1 xor 68
            un += c.toChar()
        }
        return un
    }

    /**
     * Fetches <scheme>://<host>/player/<srcName>.js and takes the shortest text between src=" and
     * a single quote as the API prefix. The prefix is accepted only if it ends with '=' so the
     * episode id can be appended as a query value; otherwise null is returned and callers report
     * VideoCode.DATA.
     */
    fun getApi(url: String, srcName:String):String?{
        var api:String? = null
        val vjs = request.get("${getDomain(url)}/player/${srcName}.js")
        val html = vjs["data"] as String
        val match = RegexUtil.match1(html, "src=\"(.*?)'")
        if (match != null && match.endsWith("=")){
            var apiUrl = match;
            if (apiUrl.startsWith("//")) {
                apiUrl = "${URL(url).protocol}:${apiUrl}"
            }
            api = apiUrl;
        }
        return api
    }

    @Throws()
    fun yunduan(url: String, srcName:String, videoUrl:String):VideoInfo{
        val api = getApi(url, srcName)
        val vi = VideoInfo()
        if (api == null){
            vi.code = VideoCode.DATA
            return vi
        }
        // The code stays VIDEO_NOTFOUND from here unless a later step sets DATA or 0.
        vi.code = VideoCode.VIDEO_NOTFOUND
        val v = request.get("${api}${videoUrl}&height=490")
        val html = v["data"] as String
        val config = RegexUtil.match1(html, "getJSON\\(\"(.*?)\"")
        if (config == null){
            vi.code = VideoCode.DATA
            return vi
        }
        val currentUrl = v["url"] as String
        // The getJSON path is resolved against the URL that request.get reports for the response,
        // so both relative and absolute paths work.
        val requestUrl = URL(URL(currentUrl), config).toString()
        val data = HttpUtil.get(requestUrl)
        val jsonArray =  JSONArray(data)
        if (jsonArray.length() == 0){
            vi.code = VideoCode.DATA
            return vi
        }
        // Only the first array element's "url" field is used; any further entries are ignored.
        val url = jsonArray.optJSONObject(0).optString("url");
        val vir = VideoInfoResult(arrayListOf(url), arrayListOf(Link(url)))
        vi.result.add(vir)
        vi.code = 0
        return vi
    }

    @Throws()
    fun yun(url: String, srcName:String, videoUrl:String):VideoInfo{
        val api = getApi(url, srcName)
        val vi = VideoInfo()
        if (api == null){
            vi.code = VideoCode.DATA
            return vi
        }
        // The Referer header below carries the page URL, which the player endpoint checks.
        vi.code = VideoCode.VIDEO_NOTFOUND
        //验证Referer
        val headers = mapOf("Referer" to url)
        val v = request.get("${api}${videoUrl}&height=449", null, headers)
        val html = v["data"] as String
        // When the reply has no AAencode blocks, three fallbacks are tried in order: an
        // apienc-encoded address that returns JSON with data.m3u, a direct .mp4 ending in 404erbh,
        // and an .mp4 address matching the pattern below.
        var aaencodes = RegexUtil.matchAll(html, "(\uff9f\u03c9\uff9f\uff89= /\uff40\uff4d\u00b4\\\uff09.*?\\(\uff9f\u0414\uff9f\\)\\[\uff9fo\uff9f\\]\\) \\(\uff9f\u0398\uff9f\\)\\) \\('_'\\);)")
        if (aaencodes.isEmpty()){
            val hexstring = RegexUtil.match1(html, "['\"](1j-1n-1n-22.*?)['\"]")
            if (hexstring != null){
                val iqiyiUrl = apienc(hexstring)
                val data = HttpUtil.get(iqiyiUrl)
                val jsonObject = JSONObject(data)
                val m3u = jsonObject.optJSONObject("data")?.optString("m3u")
                // optString gives a non-null string, so this branch is taken only when the reply
                // has no "data" object.
                if (m3u == null){
                    vi.code = VideoCode.DATA
                    return vi
                }
                val vir = VideoInfoResult(arrayListOf(m3u), arrayListOf(Link(m3u)))
                vi.result.add(vir)
                vi.code = 0
                return vi;
            }else{
                val mp4 = RegexUtil.match1(html, "['\"](https?://.*?/404erbh.mp4)['\"]")
                if (mp4 != null){
                    val vir = VideoInfoResult(arrayListOf(mp4), arrayListOf(Link(mp4)))
                    vi.result.add(vir)
                    vi.code = 0
                    return vi;
                }else{
                    var qqUrl = RegexUtil.match1(html, "['\"](https?://.*\\.qq\\.com/.*\\.mp4.*?)['\"]")
                    if (qqUrl != null){
                        // The address may carry a "->" suffix after the real link; everything from
                        // "->" on is cut off.
                        val index = qqUrl.indexOf("->")
                        if (index != -1){
                            qqUrl = qqUrl.substring(0, index);
                        }
                        val vir = VideoInfoResult(arrayListOf(qqUrl), arrayListOf(Link(qqUrl)))
                        vi.result.add(vir)
                        vi.code = 0
                        return vi
                    }else{
                        vi.code = VideoCode.DATA
                        return vi
                    }
                }
            }
        }else{
            // Every decoded block whose text holds ="http..." adds its own result, so several
            // results can be returned. If none matches, the code stays VIDEO_NOTFOUND.
            aaencodes.forEach { aaencode ->
                val aaval = Aaencode.decode_aaencode(aaencode)
                val mp4 = RegexUtil.match1(aaval, "=\"(https?.+?)\"");
                if (mp4 != null){
                    val vir = VideoInfoResult(arrayListOf(mp4), arrayListOf(Link(mp4)))

                    val c = mutableListOf<String>()
                    // Each entry is one cookie line such as "sid=abc; path=/; domain=.h.example";
                    // its first part, "sid=abc", is what gets forwarded.
                    val ckArr = v["cookie"] as List<String>
                    ckArr.forEach { item ->
                        val itemArr = item.split("; ")
                        val s = itemArr[0]
                        val ckItem = mutableMapOf<String, String>()
                        itemArr.forEach { ck ->
                            val split = ck.split("=");
                            if (split.count() > 1){
                                ckItem[split[0]] = split[1];
                            }else{
                                Log.d(TAG, "ck: $ck");
                            }
                        }
                        // only cookies that carry a domain attribute are forwarded
                        if (ckItem.containsKey("domain")){
                            c.add(s);
                        }
                    }
                    if (c.count() > 0){
                        // The kept pairs are joined with "; " and attached to this result as a
                        // Cookie header for playback requests.
                        vir.headers["Cookie"] = c.joinToString("; ");
                    }
                    vi.result.add(vir)
                    vi.code = 0
                }
            }
            return vi
        }
    }

    @Throws()
    fun t(url: String, srcName:String, videoUrl:String):VideoInfo{
        val api = getApi(url, srcName)
        val vi = VideoInfo()
        if (api == null){
            vi.code = VideoCode.DATA
            return vi
        }
        vi.code = VideoCode.VIDEO_NOTFOUND

        val headers = mapOf("Referer" to url)
        val html = HttpUtil.get("${api}${videoUrl}&height=490", null, headers)
        // Here the pattern-matched .mp4 address is tried first, with AAencode blocks as the
        // fallback, which is the reverse of the order in yun.
        var qqUrl = RegexUtil.match1(html, "['\"](https?://.*\\.qq\\.com/.*\\.mp4.*?)['\"]")
        if (qqUrl != null){
            val index = qqUrl.indexOf("->")
            if (index != -1){
                qqUrl = qqUrl.substring(0, index);
            }
            val vir = VideoInfoResult(arrayListOf(qqUrl), arrayListOf(Link(qqUrl)))
            vi.result.add(vir)
            vi.code = 0
            return vi
        }else{
            var aaencodes = RegexUtil.matchAll(html, "(\uff9f\u03c9\uff9f\uff89= /\uff40\uff4d\u00b4\\\uff09.*?\\(\uff9f\u0414\uff9f\\)\\[\uff9fo\uff9f\\]\\) \\(\uff9f\u0398\uff9f\\)\\) \\('_'\\);)")
            if (aaencodes.isEmpty()){
                vi.code = VideoCode.DATA
                return vi
            }else{
                aaencodes.forEach { aaencode ->
                    val aaval = Aaencode.decode_aaencode(aaencode)
                    val mp4 = RegexUtil.match1(aaval, "=\"(https?.+?)\"");
                    if (mp4 != null){
                        val vir = VideoInfoResult(arrayListOf(mp4), arrayListOf(Link(mp4)))
                        vi.result.add(vir)
                        vi.code = 0
                    }
                }
                return vi
            }
        }

    }

    @Throws()
    fun iqiyi(url: String, srcName:String, videoUrl:String):VideoInfo{
        val api = getApi(url, srcName)
        val vi = VideoInfo()
        if (api == null){
            vi.code = VideoCode.DATA
            return vi
        }
        // Unlike the other handlers, the default code here is DATA, so any failure after the
        // prefix is found reports DATA.
        vi.code = VideoCode.DATA
        val headers = mapOf("Referer" to url)
        val html = HttpUtil.get("${api}${videoUrl}&height=490", null, headers)
        val hexstring = RegexUtil.match1(html, "['\"](1j-1n-1n-22.*?)['\"]")
        if (hexstring != null){
            val iqiyiUrl = apienc(hexstring)
            val data = HttpUtil.get(iqiyiUrl)
            val jsonObject = JSONObject(data)
            // A missing "data" object returns vi with the DATA code set above.
            val m3u = jsonObject.optJSONObject("data")?.optString("m3u") ?: return vi
            val vir = VideoInfoResult(arrayListOf(m3u), arrayListOf(Link(m3u)))
            vi.result.add(vir)
            vi.code = 0
            return vi
        }else{
            var aaencodes = RegexUtil.matchAll(html, "(\uff9f\u03c9\uff9f\uff89= /\uff40\uff4d\u00b4\\\uff09.*?\\(\uff9f\u0414\uff9f\\)\\[\uff9fo\uff9f\\]\\) \\(\uff9f\u0398\uff9f\\)\\) \\('_'\\);)")
            if (aaencodes.isEmpty()){
                vi.code = VideoCode.DATA
                return vi
            }else{
                val aaencodeArray = mutableListOf<String>()
                aaencodes.forEach { aaencode ->
                    val aaval = Aaencode.decode_aaencode_variants(aaencode)
                    aaencodeArray.add(aaval)
                }
                // only the first decoded block that carries an sm value is used
                aaencodeArray.forEach {
                    // The match is greedy, so the value runs to the last double quote on that line
                    // of the decoded text.
                    val mp4 = RegexUtil.match1(it, "sm=\"(.+)\"");
                    if (mp4 != null){
                        // happyxml is read from the raw page, not from the decoded block, and its
                        // "'+sm+'" placeholder is replaced by the sm value to form the playlist
                        // URL.
                        val happyxml = RegexUtil.match1(html, "happyxml\\s*=\\s*'(.*?)';");
                        if (happyxml != null){
                            val newurl = happyxml.replace("'+sm+'", mp4)
                            val data = HttpUtil.get(newurl)
                            val ckPlayer = CKPlayer.parseCkPlayerXml(data)
                            if (ckPlayer != null && ckPlayer.video.isNotEmpty()){
                                val playlinks = mutableListOf<Link>()
                                ckPlayer.video.forEach { item ->
                                    playlinks.add(Link(item.file, item.seconds.toFloat(), item.size.toInt()))
                                }
                                val vir = VideoInfoResult(arrayListOf(ckPlayer.video[0].file), playlinks)
                                // Playback requests for this result send a fixed desktop browser
                                // User-Agent.
                                vir.headers["User-Agent"] = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36";
                                vi.result.add(vir)
                                vi.code = 0
                            }
                        }
                        // This return ends the loop on the first sm match even if the XML request
                        // yields no videos, in which case the code is still DATA.
                        return vi
                    }
                }
                return vi
            }
        }
    }

    @Throws()
    fun baiyun(url: String, srcName:String, videoUrl:String):VideoInfo{
        // Makes no request: the episode id is itself the play address and is returned with code 0.
        val vi = VideoInfo()
        vi.code = VideoCode.VIDEO_NOTFOUND
        val vir = VideoInfoResult(arrayListOf(videoUrl), arrayListOf(Link(videoUrl)))
        vi.result.add(vir)
        vi.code = 0
        return vi
    }

    @Throws()
    fun zhilian(url: String, srcName:String, videoUrl:String):VideoInfo{
        val api = getApi(url, srcName)
        val vi = VideoInfo()
        if (api == null){
            vi.code = VideoCode.DATA
            return vi
        }
        vi.code = VideoCode.VIDEO_NOTFOUND

        // This handler sends no Referer and takes the first url: "..." value in the reply.
        val html = HttpUtil.get("${api}${videoUrl}&height=490")
        val url = RegexUtil.match1(html, "url\\s*:\\s*\"(.*?)\"")
        if (url != null){
            val vir = VideoInfoResult(arrayListOf(url), arrayListOf(Link(url)))
            vi.result.add(vir)
            vi.code = 0
        }
        return vi
    }

    /**
     * 解析视频播放地址
     *
     * @param url 视频页面URL
     * @return VideoInfo包含解析结果和状态码
     */
    fun parse(url: String): VideoInfo {
        var vi = VideoInfo()
        vi.code = VideoCode.VIDEO_NOTFOUND
        try {
            // 1. 提取剧集ID
            val matchNum = RegexUtil.match1(url, "id-\\d+-src-\\d+-num-(\\d+)")
            if (matchNum == null){
                vi.code = VideoCode.VIDEO_NOTFOUND
                return vi
            }
            val regex = Regex("")
            val result = regex.find(url)
            val groups = result?.groups;
            if (groups == null){
                vi.code = VideoCode.VIDEO_NOTFOUND
                return vi
            }
            val num = matchNum.toInt() - 1

            // 2. 遍历可能的域名尝试获取视频数据
            var siteUrl = url
            var mac_from = ""
            var mac_url = ""
            val host = URL(url).host
            val domainlists = listOf("aaqqw.com","jymshop.com","aaxxy.com","aayyc.com","aaccy.com","aaqqy.com","aaqqc.com")
            for (item in domainlists){
                // The loop stops only once both values are non-empty, so each value may come from
                // a different mirror if an earlier one supplied just one of them.
                if (mac_from != "" && mac_url != ""){
                    break
                }
                try {
                    // Every occurrence of the original host in the URL is replaced by the mirror
                    // host.
                    val newUrl = url.replace(host, item)
                    val data =  HttpUtil.get(newUrl)
                    RegexUtil.match1(data, "mac_url=unescape\\('(.*?)'\\)")?.let {
                        mac_url = it
                    }
                    RegexUtil.match1(data, "mac_from='(.*?)'")?.let {
                        mac_from = it
                    }
                    // siteUrl follows the last mirror fetched without an exception, and the
                    // handlers later use it as their page URL and Referer.
                    siteUrl = newUrl
                }catch(e: Exception){
                    // A failed mirror records its error in vi and the next mirror is tried; a
                    // later success does not clear that error.
                    setError(vi, e)
                    continue
                }

            }

            // 3. 解码视频数据
            val playSourceArr = mac_from.split("\$\$\$")
            val decodeUrl = EscapeUnescape.unescape(mac_url)
            val candidatesArr = decodeUrl.split("\$\$\$")

            // 4. 遍历所有视频源尝试获取播放地址
            val len = playSourceArr.size
            for (src in 0 until len){
                val playsource = playSourceArr[src]
                var videoUrl: String
                try {
                    // A source with too few episodes, or an entry without a '$', throws here and
                    // is skipped.
                    val videourls = candidatesArr[src].split("#")
                    val episodes = videourls[num].split("$")
                    videoUrl = episodes[1]
                }catch (e:Exception){
                    continue
                }
                // a source whose handler fails is passed over, so the next one is still tried
                try {
                    // An unknown source name matches no branch and leaves vi unchanged, so the
                    // loop moves on to the next source.
                    when(playsource){
                        "yunduan" -> vi = yunduan(siteUrl, playsource, videoUrl)
                        "yun" -> vi = yun(siteUrl, playsource, videoUrl)
                        "t" -> vi = t(siteUrl, playsource, videoUrl)
                        "iqiyi" -> vi = iqiyi(siteUrl, playsource, videoUrl)
                        "baiyun" -> vi = baiyun(siteUrl, playsource, videoUrl)
                        "zhilian" -> vi = zhilian(siteUrl, playsource, videoUrl)
                    }
                }catch(e: Exception){
                    // vi still holds the previous iteration's result at this point, so the error
                    // is written into that object.
                    setError(vi, e)
                    continue
                }
                if (vi.code == 0) {
                    vi.result.forEach { vir ->
                        vir.playlinks.forEach { link ->
                            if (!link.url.startsWith("http://") && !link.url.startsWith("https://")) {
                                // Any link that is not http or https downgrades the whole result
                                // to PLAY_URL, and the next source is tried.
                                vi.code = VideoCode.PLAY_URL
                            }
                        }
                    }
                    if (vi.code == 0) {
                        return vi
                    }
                }
                continue
            }
        }catch(e: Exception){
            // Failures outside the per-mirror and per-source handlers, such as a malformed page
            // URL, end parsing with the matching error code.
            setError(vi, e)
        }
        // When no source succeeds, this is the last handler result, or the initial VIDEO_NOTFOUND
        // object with any recorded error.
        return vi
    }
}
