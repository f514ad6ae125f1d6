package com.quamevan.player.common.plugins.utils

object EscapeUnescape {
    /**
     * JavaScript's unescape: %XX and %uXXXX become their characters, anything else stays.
     */
    fun unescape(src: String): String {
        return Regex("%u([0-9a-fA-F]{4})|%([0-9a-fA-F]{2})").replace(src) {
            // Only one group is set in each match: the four hex digits of %u, or else the two of
            // %.
            it.groupValues[1].ifEmpty { it.groupValues[2] }.toInt(16).toChar().toString()
        }
    }
}
