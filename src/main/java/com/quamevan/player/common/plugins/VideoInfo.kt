package com.quamevan.player.common.plugins

/**
 * An extractor's answer: code 0 on success, else a VideoCode with its error text.
 */
data class VideoInfo(
    var code: Int = 0,
    var error: String? = null,
    var result: MutableList<VideoInfoResult> = ArrayList(),
    var isvip: Boolean = false
) {
    /**
     * The form that the host reads; extra's "headers" maps each result's quality to its headers.
     */
    fun getNewVideoInfo(): NewVideoInfo {
        // associate keeps the last result for each quality, so two results of one quality both get
        // the later one's headers.
        return NewVideoInfo(code, error, result, hashMapOf("headers" to result.associate { it.quality to it.headers }))
    }
}
