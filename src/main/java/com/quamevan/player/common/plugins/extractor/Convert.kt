package com.quamevan.player.common.plugins.extractor

import com.quamevan.player.common.plugins.Link
import java.io.File

class Convert {
    companion object {
        /**
         * The segments as an ffmpeg concat script, so that the player plays them as one stream.
         */
        fun convertLink(links: List<Link>): String {
            val text = StringBuilder("ffconcat version 1.0\n")
            for (link in links) {
                // Durations print as Kotlin floats: 60 seconds gives "duration 60.0" and 30.5
                // gives "duration 30.5".
                text.append("file '${link.url}'\nduration ${link.seconds}\n")
            }
            return text.toString()
        }

        fun writeToFile(path: String, text: String) {
            // Overwrites any existing file and writes UTF-8.
            File(path).writeText(text)
        }
    }
}
