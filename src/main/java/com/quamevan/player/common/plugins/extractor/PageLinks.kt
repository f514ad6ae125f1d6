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

/**
 * The extractor of the sites whose own protocol is not known here: each distinct http(s) link to
 * an .m3u8 or .mp4 file that the video page carries is one result.
 */
open class PageLinks {

    fun parse(url: String): VideoInfo {
        val vi = VideoInfo()
        try {
            // JSON in the page writes "/" as "\/"
            val html = HttpUtil.get(url).replace("\\/", "/")
            val links = RegexUtil.matchAll(html, "(https?://[^\\s'\"<>]+?\\.(?:m3u8|mp4)(?:\\?[^\\s'\"<>]*)?)").distinct()
            // A page with no link is reported as VIDEO_NOTFOUND, not as an exception.
            if (links.isEmpty()) {
                vi.code = VideoCode.VIDEO_NOTFOUND
                return vi
            }
            for (link in links) {
                // One result per link, each with a single segment whose seconds and size stay 0.
                vi.result.add(VideoInfoResult(arrayListOf(link), arrayListOf(Link(link))))
            }
            vi.code = 0
        } catch (e: UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOExceptions, so they must be
            // caught before IOException to keep their own codes.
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
}
