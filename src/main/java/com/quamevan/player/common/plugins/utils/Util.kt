/*
 * Provides two helpers around video playback. getSubM3u8 fetches an HLS playlist through
 * HttpUtil.get and turns its first .m3u8 entry into an absolute URL. qualityHumanReadable rewrites
 * the quality codes of a VideoInfo's result entries into display labels, in place. Both are
 * reached through the companion object without making an instance.
 */
package com.quamevan.player.common.plugins.utils

import android.util.Log
import com.quamevan.player.common.plugins.VideoInfo
import java.net.URL

class Util {
    companion object {
        // Resolves the first playlist entry ending in .m3u8 against the given URL
        fun getSubM3u8(url: String): String {
            // Starts as the input, so a failed fetch or a playlist with no .m3u8 entry returns url
            // unchanged.
            var currentUrl = url
            try {
                val str = HttpUtil.get(url)
                for (line in str.split("\n")) {
                    val trimLine = line.trim()
                    if (trimLine.isNotEmpty()) {
                        // Lines starting with "#" are skipped. An entry with a query after ".m3u8"
                        // fails endsWith and is skipped too, and break keeps only the first match.
                        if (!trimLine.startsWith("#")) {
                            if (trimLine.startsWith("/") && trimLine.endsWith(".m3u8")) {
                                val urlSplit = URL(currentUrl)
                                currentUrl = "${urlSplit.protocol}://${urlSplit.authority}${trimLine}"
                                break
                            }
                            if ((trimLine.startsWith("http://") || trimLine.startsWith("https://")) && trimLine.endsWith(".m3u8")) {
                                currentUrl = trimLine
                                break
                            }
                            if (trimLine.endsWith(".m3u8")) {
                                var newUrl = currentUrl
                                val idx = currentUrl.indexOf("?")
                                if (idx != -1) {
                                    newUrl = currentUrl.substring(0, idx)
                                }
                                val i = newUrl.lastIndexOf("/")
                                newUrl = newUrl.substring(0, i)
                                currentUrl = "${newUrl}/${trimLine}"
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A network error, a non-2xx IOException or a MalformedURLException is only
                // printed, and the method goes on to return currentUrl.
                e.printStackTrace()
            }
            return currentUrl
        }

        /**
         * Matches codes case-insensitively by upper-casing them, so "720p" gets the "720P" label.
         * Codes not in the map, such as "4K", are left as they are.
         */
        fun qualityHumanReadable(vi: VideoInfo) {
            val quality = mapOf(
                "360P" to "流畅 360P",
                "480P" to "标清 480P",
                "540P" to "高清 540P",
                "720P" to "超清 720P",
                "720P60" to "超清 720P60",
                "1080P" to "蓝光 1080P",
                "1080P+" to "蓝光 1080P+",
                "1080P60" to "蓝光 1080P60",

                "FREE" to "试看 360P",
                "SD" to "标清 480P",
                "HD" to "高清 540P",
                "FHD" to "超清 720P",
                "ORIGINAL" to "蓝光 1080P",
                "SUPERHD" to "超清 720P",


                )

            for (vir in vi.result) {
                if (quality.containsKey(vir.quality.uppercase())) {
                    val old = vir.quality
                    // The !! cannot fail here, because containsKey just checked the same
                    // upper-cased key.
                    vir.quality = quality[vir.quality.uppercase()]!!
                    Log.d("qualityHumanReadable", "convert $old -> ${vir.quality}")
                }
            }
        }
    }
}
