/*
 * Holds the result that VideoInfo.getNewVideoInfo builds; its extra carries the per-quality
 * headers map.
 */
package com.quamevan.player.common.plugins

data class NewVideoInfo(
    var code: Int = 0,
    var error: String? = null,
    var result: List<VideoInfoResult> = ArrayList(),
    var extra: Any? = null
)
