/*
 * Holds one playable variant of a video: its links, quality and language labels, sizes, timings
 * and request headers. Every field has a default, so an empty instance can be filled in later.
 */
package com.quamevan.player.common.plugins

data class VideoInfoResult(
    var playlink: List<String> = ArrayList(),
    var playlinks: List<Link> = ArrayList(),
    var quality: String = "默认",
    var audioLang: String = "默认",
    var format: String? = "默认",
    var length: Long = 0,
    var size: Long = 0,
    var head: Long = 0,
    var tail: Long = 0,
    var headers: MutableMap<String, String> = mutableMapOf(
            "User-Agent" to "Mozilla/5.0 (Macintosh; " +
            "Intel Mac OS X 10_13_6) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/69.0.3497.81 " +
            "Safari/537.36"
    ),
    var expireTime: Int = 0
)
