/*
 * Turns a ckplayer XML playlist into its videos with the platform's DOM parser. Each <video>
 * element, in document order, gives a Video from the trimmed text of its first file, seconds and
 * size elements. Any exception while parsing gives null rather than a partial playlist.
 */
package com.quamevan.player.common.plugins.extractor

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A ckplayer XML playlist: each <video> with its file, length in seconds and size in bytes.
 */
data class CKPlayer(val video: List<Video>) {
    data class Video(val file: String, val seconds: Double, val size: Long)

    companion object {
        /**
         * Null when xml can't be parsed.
         */
        fun parseCkPlayerXml(xml: String): CKPlayer? {
            return try {
                val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(InputSource(StringReader(xml)))
                val videos = document.getElementsByTagName("video")
                CKPlayer((0 until videos.length).map {
                    val video = videos.item(it) as Element
                    fun text(tag: String) = video.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""
                    // An absent tag reads as "", so its number falls to 0; "30.5" gives 30.5
                    // seconds.
                    Video(text("file"), text("seconds").toDoubleOrNull() ?: 0.0, text("size").toLongOrNull() ?: 0)
                })
            } catch (e: Exception) {
                null
            }
        }
    }
}
